/*
 * Wraps an InputConnection so that rich content committed by an input method is first offered to a
 * receiver as clip data. commitContent requests read permission when the grant flag is set and
 * builds a ClipData from the content's description and URI. It stores that clip with source value
 * 2, then attaches the link URI and extras to object r. It passes r.a() with delegate.b to V_2.k.
 * A null return counts as handled and yields true. Otherwise, or if the permission request fails,
 * the wrapped connection's commitContent runs.
 */
package input;

import A1.d_2;

import C1.p_2;

import P0.V_2;
import P0.c_2;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import m.v_2;

public final class InputContentCommitter extends InputConnectionWrapper {
    public final p_2 delegate;

    public InputContentCommitter(InputConnection ic, p_2 delegate) {
        // Passing false makes the wrapper immutable, so its target cannot be replaced later
        // through setTarget.
        super(ic, false);
        this.delegate = delegate;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        final d_2 inputContentInfoCompat = inputContentInfo == null ? null
                : new d_2(24, new d_2(23, inputContentInfo));

        p_2 listener = this.delegate;
        Bundle extras;

        // Read access is requested before the content is used; if the request throws, the content
        // goes straight to the wrapped connection.
        if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((InputContentInfo) ((d_2) inputContentInfoCompat.b).b).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, flags, opts);
            }

            // A new bundle is built, so the caller's opts is not modified when the content info is
            // added under the androidx key.
            extras = opts == null ? new Bundle() : new Bundle(opts);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO",
                    (InputContentInfo) ((d_2) inputContentInfoCompat.b).b);
        } else {
            extras = opts;
        }

        ClipData clip = new ClipData(((InputContentInfo) ((d_2) inputContentInfoCompat.b).b).getDescription(),
                new ClipData.Item(((InputContentInfo) ((d_2) inputContentInfoCompat.b).b).getContentUri()));

        // Source 2: content coming from the input method
        c_2 r;
        // On API 31 and later the clip and source go through the d_2 constructor; earlier, the
        // same two values are set directly on a P0.d_2 instance.
        if (Build.VERSION.SDK_INT >= 31) {
            r = new d_2(clip, 2);
        } else {
            P0.d_2 builder = new P0.d_2();
            r = builder;
            builder.b = clip;
            builder.c = 2;
        }
        r.k(((InputContentInfo) ((d_2) inputContentInfoCompat.b).b).getLinkUri());
        r.f(extras);

        // A null return from V_2.k means the content was taken, so true is returned without
        // calling the wrapped connection.
        if (V_2.k((v_2) listener.b, r.a()) == null)
            return true;

        return super.commitContent(inputContentInfo, flags, opts);
    }
}
