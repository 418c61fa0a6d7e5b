/*
 * Checked exception that only carries a message, passed straight to Exception.
 */
package com.android.a;

public class a_2 extends Exception {

    public a_2(String msg) {
        super(msg);
    }

}
