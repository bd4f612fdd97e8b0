/*
 * Backs a list with a Project array: resetProjects swaps the array and tells the list, and getView
 * fills a recycled or new row through a ViewHolder kept in the row's tag.
 */
package com.evberio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberio.R;
import com.evberio.models.Project;
import com.evberio.util.Emoji;

/**
 * Drawer rows for projects: the name and how long ago the last event happened.
 */
public class DrawerProjectAdapter extends BaseAdapter {

  private Context context;
  protected LayoutInflater layoutInflater;
  private Project[] projects;

  public DrawerProjectAdapter(Context context) {
    this.context = context;
    layoutInflater = LayoutInflater.from(context);
    // Starts empty, so getCount is 0 before the first resetProjects.
    projects = new Project[]{};
  }

  public void resetProjects(Project[] newProjects) {
    // The given array is kept, not copied; notifyDataSetChanged makes the list ask again for the
    // count and the rows.
    projects = newProjects;
    notifyDataSetChanged();
  }

  /**
   * Subclasses may use another row layout, as long as it has row_title and row_subtext.
   */
  public View inflateView() {
    // Inflated without a parent, so layout_ attributes on the row's root are not applied.
    return layoutInflater.inflate(R.layout.drawer_row, null);
  }

  @Override
  public int getCount() {
    return projects.length;
  }

  @Override
  public Object getItem(int position) {
    return projects[position];
  }

  @Override
  public long getItemId(int position) {
    // The id is the position, so it does not follow a project when resetProjects reorders the
    // array.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    View view = convertView;

    if (view == null) {
      view = inflateView();
      holder = new ViewHolder();
      holder.textView = view.findViewById(R.id.row_title);
      holder.subTextView = view.findViewById(R.id.row_subtext);
      // Only image rows have an icon.
      holder.iconView = view.findViewById(R.id.row_icon);
      // The tag carries the holder, so a recycled row skips the findViewById lookups.
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    Project project = (Project) getItem(position);

    holder.textView.setText(Emoji.emojify(project.getName(), context));
    holder.subTextView.setText(project.lastEventTimeLabel());
    if (holder.iconView != null) {
      holder.iconView.setImageResource(R.drawable.ic_project);
    }

    return view;
  }

  public static class ViewHolder {
    public TextView textView;
    public TextView subTextView;
    public ImageView iconView;
  }
}
