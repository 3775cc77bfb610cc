package com.dg.gtd.android.manager;

import com.dg.gtd.android.db.dao.GoalDAOImpl;
import com.dg.gtd.common.model.Goal;

/**
 * Static helpers only.
 */
public class GoalManager {

    @SuppressWarnings("unused")
    static final String TAG = "GoalManager";

    /**
     * Builds the breadcrumb string for a goal by prepending the titles of the goal and its parents
     */
    public static void buildBreadcrumb(GoalDAOImpl dao, StringBuilder str, long goalId) {
        if (goalId > 0) {
            // Titles are prepended, so the separator goes ahead of existing text: "Sub" under
            // parent "Top" yields "Top > Sub".
            if (str.length() > 0) {
                str.insert(0, " > ");
            }

            Goal g = dao.findById(goalId);
            if (g == null) {
                // A missing goal shows as "n/a" and stops the walk up the parents.
                str.insert(0, "n/a");
                return;
            }
            str.insert(0, g.getTitle());

            if (g.getParent() > 0) {
                buildBreadcrumb(dao, str, g.getParent());
            }
        }
    }
}
