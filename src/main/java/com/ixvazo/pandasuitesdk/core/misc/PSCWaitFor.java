/*
 * Counts calls to done down from the given number and calls onCompleted, an empty hook that
 * subclasses can override, when the count reaches exactly zero.
 */
package com.ixvazo.pandasuitesdk.core.misc;

public class PSCWaitFor {
    private Integer counter = 0;

    public PSCWaitFor(Integer counter){
        this.counter = counter;
    }

    public void done() {
        synchronized (this) {
            this.counter--;
            if (this.counter==0) {
                this.onCompleted();
            }
        }
    }

    public void onCompleted() {

    }
}
