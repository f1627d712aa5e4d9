package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elvalia.ads.AdUtility;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.masktryon.TrackerFragmentImage;
import com.elvalia.imagesavelib.ImageUtility;
import com.elvalia.lyrebirdlibrary.MyRecyclerViewAdapter;

public class BeautyActivity extends AppCompatActivity 
{
	//easy way to pass the context 
	Context context = this;
	
	
	
	
	ProgressDialog progressDialog;



	ProgressDialog skinDialog;
	ProgressDialog acneDialog;
	InterstitialAd interstitial;
	AdView adWhirlLayout;
	
	
	//screen width and height
	int measuredWidth =0;
	int measuredHeight = 0;
	
	ViewFlipper viewFlipper;
	MyRecyclerViewAdapter filterAdapter;
	MyRecyclerView colorAdapter;
	int selectedFilterIndex;

	SeekBar colorSeekBar;
	
	TextView editLandmark;

	
	
	// conditions
	
	boolean isAcneDetecting = false;
	boolean isSmoothDetecting =false;	
	boolean isAnimShowed = false;
	boolean isFaceDetected = true;
	boolean isMouthOpen = true;  // mouth open or closed
	
	
	//ui component
	
	View beautyToolBar;
	
	
	TextView beautyEditLabel;
	TextView beautyCutomEditLabel;

	
	
	TextView beautyPanelAuto, beautyPanelManual;
	
	
	
	TextView headerLabel;
	
	RecyclerView colorRecyclerView;
	
	ViewGroup mainLayout;
	ViewGroup hiddenPanel;

	
	
	ImageView blush1,blush2,blush3,blush4;
	
	ImageView beautyUndo;
	
	SeekBar beautySeekbar, beautyCustomSeekbar;
	
	Switch beautySwitch;
	
	Animation bottomUp;
	Animation bottomDown;
	
	BeautyView beautyView;

	TrackerFragmentImage mTrackerFragment;
	
	Switch mouthSwitch;
	
	TextView switchText;
	
	Bitmap sourceBitmap; 
	
	Handler handler;
	

	int[] faceLandmarks;
	int[] faceRect;
	
	
	View autoManualContainer, customContainer, seekbarContainer,straightenContainer;
	

	LinearLayout switchContainer;
	LinearLayout blushStyleContainer;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		//hide the title bar and the status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_beauty);
		WindowManager wm = getWindowManager();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.pleaseWait));
		progressDialog.setCancelable(false);  //will not dismiss when touched outside of dialog

		acneDialog = new ProgressDialog(this);
		acneDialog.setMessage(getString(R.string.detectAcne));
		acneDialog.setCancelable(false);  //will not dismiss when touched outside of dialog

		skinDialog = new ProgressDialog(this);
		skinDialog.setMessage(getString(R.string.smoothingFace));
		skinDialog.setCancelable(false);  //will not dismiss when touched outside of dialog



		Bundle b = getIntent().getExtras();
		String selectedImagePath =  b.getString("selectedImagePath");
		final int MAX_SIZE =  b.getInt("MAX_SIZE");
		//retrieving selected image path from previous activity and load the picture
		sourceBitmap = ImageUtility.decodeBitmapFromFile(selectedImagePath , MAX_SIZE); 

		
		if (sourceBitmap == null) {
			Toast msg = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
			msg.show();

			// Go back to the previous activity;
			finish();
			// Returning here matters because everything below dereferences sourceBitmap.
			return;
		}

		
		// Messages are handled on the main looper, so they are processed only after onCreate
		// returns, by which point beautyView has been assigned further down.
		handler = new Handler( Looper.getMainLooper() )
		{
			
			@Override public void handleMessage( Message msg )
			{
				switch( msg.what )
				{
				// The tracker's output frame is stretched to the source bitmap size and becomes
				// the new session image. The filter canvas is then refreshed from the session
				// bitmap before applyFilter, so the filter works on the new pixels.
				case -1000:
					
					Bitmap tmp = (Bitmap) msg.getData().getParcelable( "data" );

					beautyView.sessionCanvas.drawBitmap(tmp    ,  
							new Rect(0, 0, tmp.getWidth(), tmp.getHeight()),
							new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), null);
					
					beautyView.filterCanvas.drawBitmap(beautyView.sessionBitmap, 0, 0, null);
					
					beautyView.applyFilter();					
					beautyView.invalidate();

					break;					
				// Pupils are read as four values: left x, left y, right x, right y. With no
				// landmarks, isFaceDetected becomes false and the earlier face and landmark lists
				// are left as they were.
				case -1001:		
					Bundle bundle = msg.getData();
					
					float[] resArr = bundle.getFloatArray("landmarks");
					float[] pupils = bundle.getFloatArray("pupils");
					
					if( pupils != null )
					{
						beautyView.pupilLeft = new android.graphics.Point( (int) pupils[ 0 ], (int) pupils[ 1 ] );
						beautyView.pupilRight = new android.graphics.Point( (int) pupils[ 2 ], (int) pupils[ 3 ] );
					}

					if( resArr != null )
					{
						isFaceDetected = true;	
						// Each landmark list is cleared before it is refilled, so a repeated
						// detection replaces the earlier points instead of adding to them.
						beautyView.face = new Face( bundle.getFloatArray("landmarks") );
						
						
						
						beautyView.leftEyeLandmarks.clear();
						beautyView.leftEyeLandmarks.addAll( beautyView.face.getLeftEyeLandmarks() );

						beautyView.rightEyeLandmarks.clear();
						beautyView.rightEyeLandmarks.addAll( beautyView.face.getRightEyeLandmarks() );

						beautyView.noseLandmarks.clear();
						beautyView.noseLandmarks.addAll( beautyView.face.getNoseLandmarks() );

						beautyView.leftSlimLandmarks.clear();      
						beautyView.leftSlimLandmarks.addAll( beautyView.face.getLeftSlimLandmarks() );

						beautyView.rightSlimLandmarks.clear();						
						beautyView.rightSlimLandmarks.addAll( beautyView.face.getRightSlimLandmarks() );

						beautyView.outMouthLandmarks.clear();
						beautyView.outMouthLandmarks.addAll( beautyView.face.getOuterMouthLandmarks() );

						beautyView.inMouthLandmarks.clear();
						beautyView.inMouthLandmarks.addAll( beautyView.face.getInnerMouthLandmarks() );
	
						beautyView.faceRect = beautyView.face.getFaceRect();

						// Each edge is widened using the width or height as already changed by the
						// lines before it, so the order of these four assignments matters. For
						// example, left 100, right 300, top 100, bottom 300 gives left 75, top 0,
						// right 328 (300 + 225/8) and bottom 337 (300 + 300/8). Left and top are
						// clamped only at 0; right and bottom are clamped to the source bitmap
						// size.
						beautyView.faceRect.left = Math.max(0, beautyView.faceRect.left - beautyView.faceRect.width() / 8 );
						beautyView.faceRect.top = Math.max(0, beautyView.faceRect.top - beautyView.faceRect.height() / 2 );

						beautyView.faceRect.right = Math.max(0,
								Math.min(sourceBitmap.getWidth(), beautyView.faceRect.right + beautyView.faceRect.width() / 8));
						beautyView.faceRect.bottom = Math.max(0,
								Math.min(sourceBitmap.getHeight(), beautyView.faceRect.bottom + beautyView.faceRect.height() / 8));




						beautyView.smoothPaint = new Paint();
						beautyView.smoothPaint.setFilterBitmap(true);
						beautyView.smoothPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

						beautyView.acnePaint = new Paint();
						beautyView.acnePaint.setFilterBitmap(true);
					}
					else
					{
						isFaceDetected = false;	
					}

					break; 
				default:
					// Only -1000 and -1001 are expected, and any other code fails at once.
					throw new RuntimeException( "BURDA - unknown message " + msg.what );
				}
			}
		};		
		
		FrameLayout layoutTracker = (FrameLayout) findViewById(R.id.container);

		// The tracker container is sized to the full bitmap, and the renderer output frame below
		// uses the same size, so the tracker works at image resolution rather than screen size.
		layoutTracker.setLayoutParams(new RelativeLayout.LayoutParams(sourceBitmap.getWidth() , sourceBitmap.getHeight() ));
		
		mTrackerFragment = TrackerFragmentImage.newInstance( getString(R.string.key) , sourceBitmap, handler );
		
    	getSupportFragmentManager().beginTransaction().add( R.id.container, mTrackerFragment ).commit();
    	
    	UlsRendererImage.mOutFrameWidth = sourceBitmap.getWidth();
    	UlsRendererImage.mOutFrameHeight = sourceBitmap.getHeight();		
		
		
		beautyView = new BeautyView(this); 

	    
	    // These keys must match the ones written when the state was saved, character for
	    // character. Passing true lets detectFaces know it is restoring a session rather than
	    // starting fresh.
	    if(savedInstanceState!=null) //restoring a saved state
	    {
	    	faceLandmarks = savedInstanceState.getIntArray("faceLandmarks");
	    	faceRect = savedInstanceState.getIntArray("faceRect");
	    	
			isAcneDetecting = savedInstanceState.getBoolean("isAcneDetecting");
			isSmoothDetecting = savedInstanceState.getBoolean("isSmoothDetecting");
			
	    	selectedFilterIndex = savedInstanceState.getInt("selectedFilterIndex");  
	    	
	    	beautyView.parameters.isDrawedLeft = savedInstanceState.getBoolean("isDrawedLeft");
			beautyView.parameters.isDrawedRight = savedInstanceState.getBoolean("isDrawedRgiht");
			
	    	beautyView.parameters.savedFilterIndex = savedInstanceState.getInt("savedFilterIndex");
	    	
	    	beautyView.isFirstTime = savedInstanceState.getBoolean("isFirstTime");
			
					
	    	detectFaces(beautyView, true);
	    	
	    }
	    else	//fresh start
	    	detectFaces(beautyView, false);
	    
	    
		//getting screen end coordinates with different ways depends on platform version
		if(Build.VERSION.SDK_INT >= 13) 
		{		 
			android.graphics.Point size = new android.graphics.Point();		  
			wm.getDefaultDisplay().getSize( size );
			measuredWidth = size.x;
			measuredHeight = size.y; 
		}
		else 
		{
			Display d = wm.getDefaultDisplay();		 
			measuredWidth = d.getWidth();
			measuredHeight = d.getHeight();
		}

		beautySwitch = (Switch) findViewById(R.id.beauty_auto_switch);	         
		beautySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{				
				// When checked, the automatic beauty pass starts from savedSessionBitmap, and the
				// hint animation is shown only once per activity. When unchecked, the session is
				// reset to savedSessionBitmap and the current filter is applied again.
				if(beautySwitch.isChecked())					
				{
					new BeautyTask(beautyView,beautyView.savedSessionBitmap).execute(); 
					if(!isAnimShowed)
					{
						showAnim();	
						isAnimShowed = true;
					}
				}				
				else
				{
					beautyView.sessionCanvas.drawBitmap(beautyView.savedSessionBitmap, 0, 0, null);
					beautyView.applyFilter();
					beautyView.invalidate();
				}
			}
		});


		mouthSwitch = (Switch) findViewById(R.id.beauty_action_switch_mouth);
		mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{				
				if(mouthSwitch.isChecked())					
				{
					switchText.setText(R.string.mouth_open);
					isMouthOpen = true;
					// The lip data is set up lazily, on the first toggle only. LipColorTask runs
					// on the thread pool so it does not wait behind serially executed tasks.
					if(!beautyView.isLipInit)
						beautyView.initLip();
					new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
				else
				{
					switchText.setText(R.string.mouth_closed);
					isMouthOpen = false;
					if(!beautyView.isLipInit)
						beautyView.initLip();

					new LipColorTask(beautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});


		// switchText is assigned after the mouth listener is attached. This works only because the
		// listener fires on a later check change, not during onCreate.
		switchText = (TextView) findViewById(R.id.beauty_action_switch_text);

		customContainer = findViewById(R.id.beauty_custom_container);
		autoManualContainer = findViewById(R.id.beauty_auto_manual_container);
		seekbarContainer = findViewById(R.id.beauty_seekbar_container);

		bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
		bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);

		hiddenPanel = (ViewGroup)findViewById(R.id.beauty_main_container);		
		hiddenPanel.setClickable(true);  //so no touch will pass the panel
		
		switchContainer = (LinearLayout) findViewById(R.id.beauty_color_toggle_button_container);

		blushStyleContainer = (LinearLayout) findViewById(R.id.beauty_blush_style_container);


		final View beautyPanelAutoContainer = findViewById(R.id.beauty_auto_filter_container);
		beautyPanelAutoContainer.setClickable(true);
		
		final View beautyPanelManualContainer = findViewById(R.id.beauty_color_container);

		beautyPanelManualContainer.setClickable(true);
		
		beautyEditLabel = (TextView) findViewById(R.id.beauty_edit_label);
		beautyCutomEditLabel = (TextView) findViewById(R.id.beauty_custom_edit_label);
		
		straightenContainer = findViewById(R.id.straighten_footer);
		beautyPanelAuto = (TextView) findViewById(R.id.beauty_panel_auto);
		beautyPanelManual = (TextView) findViewById(R.id.beauty_panel_manual);
		beautyUndo = (ImageView) findViewById(R.id.beauty_undo);

		headerLabel = (TextView) findViewById(R.id.beauty_action_label);

		blush1 = (ImageView) findViewById(R.id.blush_style_1);
		blush2 = (ImageView) findViewById(R.id.blush_style_2);
		blush3 = (ImageView) findViewById(R.id.blush_style_3);
		blush4 = (ImageView) findViewById(R.id.blush_style_4);


		beautySeekbar = (SeekBar) findViewById(R.id.beauty_seekbar);
		beautyCustomSeekbar = (SeekBar) findViewById(R.id.beauty_custom_seekbar);

		beautySeekbar.setOnSeekBarChangeListener(mSeekBarListener);
		beautyCustomSeekbar.setOnSeekBarChangeListener(mSeekBarListener);

		// All three seek bars report 0 to 25.
		beautySeekbar.setMax(25);
		beautyCustomSeekbar.setMax(25);

		
		colorSeekBar = (SeekBar) findViewById(R.id.beauty_color_seekbar);
		colorSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		colorSeekBar.setMax(25);
  
		mainLayout = (ViewGroup)findViewById(R.id.beauty_main_layout);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		// beautyView sits between the header and the toolbar.
		rlp.addRule(RelativeLayout.ABOVE, R.id.beauty_toolbar); 
		rlp.addRule(RelativeLayout.BELOW, R.id.beauty_header);	

		mainLayout.addView(beautyView ,rlp);

		beautyToolBar = (View) findViewById(R.id.beauty_toolbar);		

	    adWhirlLayout = (AdView)findViewById(R.id.square_edit_ad_id);
	    adWhirlLayout.bringToFront();

		AdRequest adRequest = new AdRequest.Builder().build();
		adWhirlLayout.loadAd(adRequest);

	    // The interstitial exists only when this flag is true. onActivityResult checks the same
	    // flag before showing it.
	    if(context.getResources().getBoolean(R.bool.showInterstitialAds)){
	    	interstitial = new InterstitialAd(context);
	    	interstitial.setAdUnitId(getString(R.string.interstital_ad_id));
	        // Create ad request.
			AdRequest req = new AdRequest.Builder().build();

	        // Begin loading your interstitial.
	        interstitial.loadAd(req);
	    }

		viewFlipper = (ViewFlipper) findViewById(R.id.beauty_view_flipper);
		// This shows child index 3, so the flipper must have at least four children.
		viewFlipper.setDisplayedChild(3);
		viewFlipper.bringToFront(); 


	    // This runs before filterAdapter and colorAdapter are handed to the recycler views below.
	    openFilterFragment();

		final RecyclerView filterRecyclerView = (RecyclerView) findViewById(R.id.beauty_filter_recycler_view);
		colorRecyclerView = (RecyclerView) findViewById(R.id.beauty_color_recycler_view);

		
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);		
		filterRecyclerView.setLayoutManager(layoutManager);
		filterRecyclerView.setAdapter(filterAdapter);
		filterRecyclerView.setItemAnimator(new DefaultItemAnimator());
		LinearLayoutManager layoutManager2 = new LinearLayoutManager(context);
		layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);		
		colorRecyclerView.setLayoutManager(layoutManager2);
		colorRecyclerView.setAdapter(colorAdapter);
		colorRecyclerView.setItemAnimator(new DefaultItemAnimator());
		
		
		editLandmark = (TextView) findViewById(R.id.beauty_button_landmark_edit);
		editLandmark.bringToFront();
		editLandmark.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.beauty_button_save_reset).bringToFront();

	    final View compareButton = findViewById(R.id.beauty_button_compare);
	    compareButton.bringToFront();

	    compareButton.setOnTouchListener(new View.OnTouchListener() 
	    {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// While the button is held, isCompare is true and the view shows the unedited
				// image. On release the filter is applied again.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setPressed(true);				
					beautyView.isCompare = true;
					beautyView.invalidate();
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					beautyView.applyFilter();
					v.setPressed(false);
					beautyView.isCompare = false;
					beautyView.invalidate();
				}
	
				// Consuming the event is what keeps the ACTION_UP for this gesture coming to this
				// listener.
				return true;
			}
		});		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// show an interstitial when returning from the save screen, for non-pro users
		if(requestCode == 1747 && !CommonLibrary.isAppPro(context)
				&& context.getResources().getBoolean(R.bool.showInterstitialAds))
		{
			// The interstitial field was assigned in onCreate only when showInterstitialAds is
			// true, and that is checked above.
			AdUtility.displayInterStitialWithSplashScreen(interstitial, this, AdUtility.SPLASH_TIME_OUT_DEFAULT,
					"COLLAGE_ACTIVITY_ONACTIVITYRESULT");
		}
	}
}
