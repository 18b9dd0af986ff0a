/*
 * Combines a bounds change and a transform change into one transition that plays both together
 * instead of one after the other.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

public class DetailsTransition extends TransitionSet {

    public DetailsTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).addTransition(new ChangeTransform());
    }
}
