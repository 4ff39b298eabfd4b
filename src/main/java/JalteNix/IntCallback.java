/*
 * Callback contract that receives one int through onValue.
 */
package JalteNix;

public interface IntCallback
{
    public abstract void onValue(int value);
}
