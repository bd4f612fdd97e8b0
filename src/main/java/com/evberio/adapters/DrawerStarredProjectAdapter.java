/*
 * A DrawerProjectAdapter variant whose rows use the image-bearing drawer row layout, inflated
 * without a parent.
 */
package com.evberio.adapters;

import android.content.Context;
import android.view.View;

import com.evberio.R;

public class DrawerStarredProjectAdapter extends DrawerProjectAdapter {

  public DrawerStarredProjectAdapter(Context context) {
    super(context);
  }

  @Override
  public View inflateView() {
    return layoutInflater.inflate(R.layout.drawer_row_with_image, null);
  }
}
