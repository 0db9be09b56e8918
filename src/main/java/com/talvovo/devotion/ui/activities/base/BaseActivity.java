package com.talvovo.devotion.ui.activities.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Declares nothing; all behaviour is inherited from AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {
}
