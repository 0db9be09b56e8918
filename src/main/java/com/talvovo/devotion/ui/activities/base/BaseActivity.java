package com.talvovo.devotion.ui.activities.base;

import androidx.appcompat.app.e;

/**
 * Declares nothing; all behaviour is inherited from e.
 */
public class BaseActivity extends e {
}
