/*
 * Lists tasks or goals for picking, checking each row whose id is in the supplied id list. Items
 * that have a parent show a breadcrumb of their ancestors, which is built through the task or goal
 * manager. The choice mode decides between the single-choice and multiple-choice row layouts.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.android.db.dao.TaskDAOImpl;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.manager.GoalManager;
import com.dg.gtd.android.manager.TaskManager;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.Model;
import com.dg.gtd.common.model.Task;

import java.util.List;

public class ModelAdapter<T extends Model> extends ArrayAdapter<T> {

    private int mChoiceMode = ListView.CHOICE_MODE_SINGLE;
    /**
     * Ids shown as checked; rows look them up with contains, so each check scans the list.
     */
    private List<Long> mIdList;

    private final LayoutInflater mInflater;


    public ModelAdapter(Context context, List<Long> idList, List<T> list) {
        super(context, R.layout.selection_list_row_single_choice, list);
        mIdList = idList;

        mInflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        T model = getItem(position);

        if (convertView == null) {

            // The choice mode matters only when a new row is inflated. Recycled rows keep their
            // layout, so setChoiceMode must be called before rows are created.
            if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
                convertView = mInflater.inflate(R.layout.selection_list_row_single_choice, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.selection_list_row_multiple_choice, parent, false);
            }

        }

        // Toggle breadcrumb
        if (model.getParent() > 0) {
            View container = convertView.findViewById(R.id.breadcrumbContainer);
            container.setVisibility(View.VISIBLE);
            setBreadcrumb(model, container);
        } else {
            // Top-level items hide the container, because a recycled row may still show an earlier
            // breadcrumb.
            convertView.findViewById(R.id.breadcrumbContainer).setVisibility(View.GONE);
        }

        CheckedTextView tv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        tv.setText(getItem(position).getTitle());
        tv.setChecked(mIdList.contains(getItem(position).getId()));

        return convertView;
    }

    /**
     * Takes effect only for rows inflated after this call.
     */
    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;

    }

    /**
     * Creates a new DAO on every call.
     */
    private void setBreadcrumb(T model, View convertView) {
        if (model.getParent() > 0) {
            String breadcrumb = "";
            StringBuilder sb = new StringBuilder();
            if (model instanceof Task) {
                TaskDAOImpl dao = new TaskDAOImpl(getContext());
                TaskManager.buildBreadcrumb(dao, sb, model.getParent());
                breadcrumb = sb.toString();
            } else if (model instanceof Goal) {
                GoalDAOImpl dao = new GoalDAOImpl(getContext());
                GoalManager.buildBreadcrumb(dao, sb, model.getParent());
                breadcrumb = sb.toString();
            }

            // The text is set only when the breadcrumb is non-empty. Models other than Task or
            // Goal always leave it empty.
            if (breadcrumb != null && breadcrumb.length() > 0) {
                ((TextView) convertView.findViewById(R.id.breadcrumb)).setText(breadcrumb);
            }
        }
    }

}
