/*
 * Declares an empty class with no fields or methods.
 */
package momo.android.setting.activity;

public class MomoActivity {
}
