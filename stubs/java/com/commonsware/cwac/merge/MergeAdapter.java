// Stand-in for CWAC MergeAdapter (not served by any registry): one ListAdapter showing the rows of
// several adapters one after another.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {
  private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();

  // A change in any piece is a change of the whole list.
  private final DataSetObserver pieceObserver = new DataSetObserver() {
    @Override public void onChanged() {
      notifyDataSetChanged();
    }

    @Override public void onInvalidated() {
      notifyDataSetChanged();
    }
  };

  public void addAdapter(ListAdapter adapter) {
    pieces.add(adapter);
    adapter.registerDataSetObserver(pieceObserver);
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    int count = 0;
    for (ListAdapter piece : pieces) {
      count += piece.getCount();
    }
    return count;
  }

  @Override public Object getItem(int position) {
    for (ListAdapter piece : pieces) {
      int size = piece.getCount();
      if (position < size) {
        return piece.getItem(position);
      }
      position -= size;
    }
    return null;
  }

  @Override public long getItemId(int position) {
    for (ListAdapter piece : pieces) {
      int size = piece.getCount();
      if (position < size) {
        return piece.getItemId(position);
      }
      position -= size;
    }
    return -1;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    for (ListAdapter piece : pieces) {
      int size = piece.getCount();
      if (position < size) {
        return piece.getView(position, convertView, parent);
      }
      position -= size;
    }
    return null;
  }

  // Each piece gets its own range of view types, so recycled views never cross pieces.
  @Override public int getViewTypeCount() {
    int count = 0;
    for (ListAdapter piece : pieces) {
      count += piece.getViewTypeCount();
    }
    return Math.max(count, 1);
  }

  @Override public int getItemViewType(int position) {
    int typeOffset = 0;
    for (ListAdapter piece : pieces) {
      int size = piece.getCount();
      if (position < size) {
        int type = piece.getItemViewType(position);
        return type < 0 ? type : typeOffset + type;
      }
      position -= size;
      typeOffset += piece.getViewTypeCount();
    }
    return IGNORE_ITEM_VIEW_TYPE;
  }

  @Override public boolean areAllItemsEnabled() {
    for (ListAdapter piece : pieces) {
      if (!piece.areAllItemsEnabled()) {
        return false;
      }
    }
    return true;
  }

  @Override public boolean isEnabled(int position) {
    for (ListAdapter piece : pieces) {
      int size = piece.getCount();
      if (position < size) {
        return piece.isEnabled(position);
      }
      position -= size;
    }
    return false;
  }
}
