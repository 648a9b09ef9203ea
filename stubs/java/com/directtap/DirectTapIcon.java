// Stand-in for the DirectTap ad SDK's icon view: an empty view that takes no room, as no ads
// are served here.
package com.directtap;

import android.content.Context;
import android.view.View;

public class DirectTapIcon extends View {
	public DirectTapIcon(Context context) {
		super(context);
		setVisibility(GONE);
	}
}
