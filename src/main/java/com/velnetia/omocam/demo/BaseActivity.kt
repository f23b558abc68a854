/*
 * The about and web screens extend this AppCompat base, which adds no behaviour of its own.
 */
package com.velnetia.omocam.demo

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
