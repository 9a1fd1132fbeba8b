/*
 * A single no-argument callback that implementations receive through onComplete.
 */
package jp.pelleria.listeners;

public interface OnCompleteListener {
    void onComplete();
}
