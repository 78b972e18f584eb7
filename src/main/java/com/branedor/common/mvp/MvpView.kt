/*
 * Base view type; every view here is an Android ViewModel subclass.
 */
package com.branedor.common.mvp

import androidx.lifecycle.ViewModel

open class MvpView : ViewModel()
