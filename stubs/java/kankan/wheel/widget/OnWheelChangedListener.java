// Stand-in for the android-wheel library's (kankan.wheel) OnWheelChangedListener.
package kankan.wheel.widget;

/**
 * Told when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
