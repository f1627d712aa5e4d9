package com.elvalia.imagesavelib;

import android.support.v7.app.AppCompatActivity;

public class SaveImageActivity extends AppCompatActivity {
}
