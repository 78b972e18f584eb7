/*
 * NavController extensions that navigate with NavOptions carrying either slide or card-flip
 * animations. The two-argument animatedNavigate picks one set from isSlide, and it prints and
 * drops any exception that navigate throws. initialAnimation sets only pop animations, so the
 * forward transition uses the defaults. The resId overload navigates only when resId is -1, and it
 * lets exceptions propagate to the caller.
 */
package com.branedor.common.extensions

import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import com.branedor.common.R

fun NavController.animatedNavigate(
    resId: Int = -1,
    direction: NavDirections,
    isSlide: Boolean = true
) {
    // With isSlide true these options set no animations, so the defaults apply. Otherwise the card
    // flip is used for both the forward and the pop transitions.
    val navOptions = if (isSlide) {
        NavOptions.Builder()
            .build()
    } else {
        NavOptions.Builder()
            .setEnterAnim(R.anim.card_flip_right_in)
            .setExitAnim(R.anim.card_flip_right_out)
            .setPopEnterAnim(R.anim.card_flip_right_in)
            .setPopExitAnim(R.anim.card_flip_right_out)
            .build()
    }
    // Only direction-based navigation is performed; a resource id suppresses it
    if (resId == -1) {
        // This call is not wrapped in a try, so a direction that cannot be reached from the
        // current destination throws to the caller.
        this.navigate(direction, navOptions)
    }
}

fun NavController.animatedNavigate(
    direction: NavDirections,
    isSlide: Boolean = true,
) {
    val defaultAnimation =
        NavOptions.Builder()
            .setEnterAnim(R.anim.enter_from_right)
            .setExitAnim(R.anim.exit_to_left)
            .setPopEnterAnim(R.anim.enter_from_left)
            .setPopExitAnim(R.anim.exit_to_right)
            .build()

    val cardFlipAnimation =
        NavOptions.Builder()
            .setEnterAnim(R.anim.card_flip_right_in)
            .setExitAnim(R.anim.card_flip_right_out)
            .setPopEnterAnim(R.anim.card_flip_right_in)
            .setPopExitAnim(R.anim.card_flip_right_out)
            .build()

    // If navigate throws, for example because the direction is not valid from the current
    // destination, the stack trace is printed and no navigation happens.
    try {
        this.navigate(direction, if (isSlide) defaultAnimation else cardFlipAnimation)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun NavController.initialAnimation(
    direction: NavDirections
) {
    // Only pop animations are set, so the flip plays when this destination is later popped, not
    // when it is entered.
    val cardFlipAnimation =
        NavOptions.Builder()
            .setPopEnterAnim(R.anim.card_flip_right_in)
            .setPopExitAnim(R.anim.card_flip_right_out)
            .build()

    try {
        this.navigate(direction, cardFlipAnimation)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun NavController.animation(
    isSlide: Boolean = true
): NavController {
    val navOptions = if (isSlide) {
        NavOptions.Builder()
            .setEnterAnim(R.anim.enter_from_right)
            .setExitAnim(R.anim.exit_to_left)
            .setPopEnterAnim(R.anim.enter_from_left)
            .setPopExitAnim(R.anim.exit_to_right)
            .build()
    } else {
        NavOptions.Builder()
            .setEnterAnim(R.anim.card_flip_right_in)
            .setExitAnim(R.anim.card_flip_right_out)
            .setPopEnterAnim(R.anim.card_flip_right_in)
            .setPopExitAnim(R.anim.card_flip_right_out)
            .build()
    }
    // Returns the same controller, so calls can be chained.
    return this
}
