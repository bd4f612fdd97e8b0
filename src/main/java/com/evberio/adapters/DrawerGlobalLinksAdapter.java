/*
 * Supplies the drawer's global links, with titles, links and icons taken from resources, plus live
 * subtexts drawn from the current person and the project list. The rows stay hidden until both
 * resetCurrentPerson and resetProjects have supplied values, and each reset notifies the list to
 * redraw. The row data is built once in the constructor, and row views are reused through a
 * ViewHolder.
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
import com.evberio.models.Person;
import com.evberio.models.Project;
import com.evberio.models.TimeDifference;

import java.util.ArrayList;
import java.util.Date;

public class DrawerGlobalLinksAdapter extends BaseAdapter {

  private Context context;
  private LayoutInflater layoutInflater;
  private ArrayList<Item> items;
  private Person currentPerson;
  private Project[] projects;

  public DrawerGlobalLinksAdapter(Context context) {
    this.context = context;
    layoutInflater = LayoutInflater.from(context);
    currentPerson = null;
    projects = null;

    populateItems();
  }

  public void resetCurrentPerson(Person newPerson) {
    currentPerson = newPerson;
    notifyDataSetChanged();
  }

  public void resetProjects(Project[] newProjects) {
    projects = newProjects;
    notifyDataSetChanged();
  }

  private void populateItems() {
    items = new ArrayList<Item>();

    String[] titles = context.getResources().getStringArray(R.array.global_action_titles);
    String[] links = context.getResources().getStringArray(R.array.global_action_links);
    // Icons are matched to titles by index, so the title array can hold at most three entries and
    // the links array needs at least as many entries as titles.
    int[] iconIds = { R.drawable.progress_icon, R.drawable.calendar_icon, R.drawable.me_icon };
    Item item;

    for (int i = 0; i < titles.length; i++) {
      item = new Item();
      item.title = titles[i];
      item.icon = iconIds[i];
      item.link = links[i];
      items.add(item);
    }
  }

  @Override
  public int getCount() {
    // Reporting zero rows until both values are set keeps getSubtext from reading a null person or
    // a null project list.
    if (currentPerson == null || projects == null) {
      return 0;
    }

    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    View view = convertView;

    // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups happen
    // only on first inflation.
    if (view == null) {
      view = layoutInflater.inflate(R.layout.drawer_row_with_image, null);
      holder = new ViewHolder();
      holder.textView = view.findViewById(R.id.row_title);
      holder.subTextView = view.findViewById(R.id.row_subtext);
      holder.iconView = view.findViewById(R.id.row_icon);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    Item item = (Item) getItem(position);

    holder.textView.setText(item.title);
    holder.subTextView.setText(getSubtext(position));
    holder.iconView.setImageResource(item.icon);

    return view;
  }

  private String getSubtext(int position) {
    // The subtext depends on row position: row 0 shows the time since the latest project event,
    // row 1 today's event count, row 2 the outstanding to-dos, and any other row none.
    if (position == 0) {
      return lastEventLabel();
    }
    if (position == 1) {
      return currentPerson.todaysEventCount + " events today";
    }
    if (position == 2) {
      // The singular form is used only for exactly one, e.g. 1 gives "1 to-do" and 3 gives "3
      // to-dos".
      if (currentPerson.outstandingTodosCount == 1) {
        return currentPerson.outstandingTodosCount + " to-do";
      } else {
        return currentPerson.outstandingTodosCount + " to-dos";
      }
    }
    return null;
  }

  private String lastEventLabel() {
    Date lastEventDate = Project.getLatestEventDate(projects);

    // When no project has an event, the label reads "Never" instead of a relative time.
    if (lastEventDate == null) {
      return "Never";
    }

    TimeDifference timeDifference = new TimeDifference(lastEventDate);
    return timeDifference.timeAgoLabel();
  }

  public class Item {
    public String title;
    public String link;
    public Integer icon;
  }

  public static class ViewHolder {
    public TextView textView;
    public TextView subTextView;
    public ImageView iconView;
  }

}
