// Stand-in for the wallet payments SDK (not served by any registry): a task result
// that AutoResolveHelper can hand to an activity in an Intent.
package com.google.android.gms.wallet;

import android.content.Intent;

public interface AutoResolvableResult {
    void putIntoIntent(Intent data);
}
