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

  /**
   * Only whole adapters can be added here; CWAC's MergeAdapter also takes single views or lists of
   * views through addView and addViews.
   */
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
    Slot slot = slotAt(position);
    return slot == null ? null : slot.piece.getItem(slot.position);
  }

  @Override public long getItemId(int position) {
    Slot slot = slotAt(position);
    return slot == null ? -1 : slot.piece.getItemId(slot.position);
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    Slot slot = slotAt(position);
    return slot == null ? null : slot.piece.getView(slot.position, convertView, parent);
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
    Slot slot = slotAt(position);
    if (slot == null) {
      return IGNORE_ITEM_VIEW_TYPE;
    }
    int type = slot.piece.getItemViewType(slot.position);
    return type < 0 ? type : slot.typeOffset + type;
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
    Slot slot = slotAt(position);
    return slot != null && slot.piece.isEnabled(slot.position);
  }

  // The piece that owns a position, the position within it and the piece's first view type.
  private static class Slot {
    ListAdapter piece;
    int position;
    int typeOffset;
  }

  private Slot slotAt(int position) {
    int typeOffset = 0;
    for (ListAdapter piece : pieces) {
      if (position < piece.getCount()) {
        Slot slot = new Slot();
        slot.piece = piece;
        slot.position = position;
        slot.typeOffset = typeOffset;
        return slot;
      }
      position -= piece.getCount();
      typeOffset += piece.getViewTypeCount();
    }
    return null;
  }
}
