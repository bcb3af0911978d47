/*
 * Animation listener whose start and repeat callbacks do nothing.
 */
package com.jalrafen.audiobible.fragment

import android.view.animation.Animation

class UserContentRootFragmentFocusHighlightListener : Animation.AnimationListener {
    public override fun onAnimationStart (animation: Animation){}
    public override fun onAnimationEnd   (animation: Animation){
        throw NullPointerException()
    }
    public override fun onAnimationRepeat(animation: Animation){}
}
