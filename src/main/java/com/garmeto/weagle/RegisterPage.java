/*
 * Activity with no members, relying only on Activity defaults.
 */
package com.garmeto.weagle;

import android.app.Activity;
 
public class RegisterPage extends Activity {
}
