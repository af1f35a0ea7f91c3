/*
 * A weak reference whose equals compares referents: it equals another Reference pointing at the
 * same or an equal object, so a newly built reference can find a stored one in a list.
 */
package com.fenredor.ktimer;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class WeakRef<T> extends WeakReference<T> {

    public WeakRef(T referent) {
        super(referent);
    }

    /**
     * Two cleared references compare equal, since both get calls return null.
     */
    public boolean equals(Object obj) {
        boolean eq = this == obj;
        if(!eq) {
            if(obj == null) {
                eq = false;
            } else if(!(obj instanceof Reference)) {
                eq = false;
            } else {
                Reference other = (Reference)obj;
                Object aRef = this.get();
                Object bRef = other.get();
                eq = aRef == bRef;
                if(!eq) {
                    eq = aRef == null? false: aRef.equals(bRef);
                }
            }
        }

        return eq;
    }

}
