/*
 * Stand-in for ButtonRectangle of the "materialdesign" widget library, which no registry here
 * serves: a plain button that shows its android:text and can be enabled or disabled.
 */
package com.gc.materialdesign.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class ButtonRectangle(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
