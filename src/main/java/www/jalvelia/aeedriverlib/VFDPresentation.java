/*
 * A Presentation shown on the given secondary display; onCreate only calls the base class, so no
 * content view is set here.
 */
package www.jalvelia.aeedriverlib;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

public class VFDPresentation extends Presentation {

    public VFDPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
