/*
 * Single-method callback that takes one int value.
 */
package app.recorder;

interface StreamCallback {
    void accept(int value);
}
