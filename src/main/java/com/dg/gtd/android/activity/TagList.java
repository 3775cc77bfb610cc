/*
 * Lets the user choose which tags filter the task list, shows task totals and overdue counts for
 * each tag, and lets the user create, edit, delete or hide tags. onCreate reads the current
 * selection from a widget intent or from shared preferences, counts tasks per tag, and builds the
 * rows; click listeners then change mTagIdList and redraw the check marks through
 * tagCheckDecorator. A back press writes the selection and the AND/OR flag back to the launching
 * intent or to preferences before the activity closes. Edit mode rebuilds the list with a leading
 * "new tag" row, so methods take an offset of 1 there and 0 otherwise.
 */
package com.dg.gtd.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.common.helper.DateHelper;
import com.dg.gtd.android.activity.helper.GroupItemIF;
import com.dg.gtd.android.db.DbAdapter;
import com.dg.gtd.android.db.dao.DaoFactory;
import com.dg.gtd.android.db.dao.GtdBaseDAO;
import com.dg.gtd.android.db.dao.TagDAOImpl;
import com.dg.gtd.android.helper.GuiHelper;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.view.ListGroupItem;
import com.dg.gtd.common.model.Model;
import com.dg.gtd.common.model.ModelFactory;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.enums.TaskType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TagList extends AbstractCategoryActivity implements GroupItemIF 
{
    static final String TAG = "TagList";
    /**
     * Filter string that selects only the "no tag" entry (id 0), in the same delimited form
     * getTokens produces for a list holding only 0.
     */
    public static final String NO_TAG_FILTER_VALUE = "|\u00ac" +"0"+ "|\u00ac";
    
    /**
     * Scratch reference reused in prepareView for the "select all" row and then the "no tag" row.
     */
    private View mView;
    /**
     * Rows currently inflated in the groupOfTags container; in edit mode index 0 is the "new tag"
     * row and tag rows start at 1.
     */
    private List<ListGroupItem> groupList;
    private TagDAOImpl mDao;
    /**
     * True while the in-screen tag management mode is on, toggled by onEditPress; unrelated to
     * mEditMode, which comes from the launching intent.
     */
    private boolean editing;
    
    /**
     * Set when launched with "flag_widget"; the selection then travels in intent extras instead of
     * shared preferences.
     */
    private boolean mFromWidget;
    /**
     * Selected tag ids, where 0 means "no tag"; an empty list means everything is selected.
     */
    private List<Long> mTagIdList;
    /**
     * True combines several selected tags with AND, false with OR.
     */
    private boolean mAndOrExpr;
    /**
     * Set by the "flag_edit" extra; in this mode check marks and filter options are hidden and the
     * selection is not saved to preferences.
     */
    private boolean mEditMode; 
    
    private View mBtnAnd;
    private View mBtnOr;
    
    private SharedPreferences mPreferences;
    
    /**
     * Order matters here: loadCounters must fill mCountMap before prepareView reads the -1 and 0
     * entries, and groupList must exist before buildListGroup adds to it.
     */
    @Override
    protected void onCreate( Bundle icicle ) 
    {
        super.onCreate( icicle );
        mPreferences = getSharedPreferences( "com.dg.gtd.android.lite_preferences", MODE_PRIVATE );
        String filterOnTagsQualifier;
        // Assignment inside the condition both stores the widget flag and chooses where the saved
        // selection is read from.
        if( mFromWidget = getIntent().getBooleanExtra("flag_widget", false) )
        {
            filterOnTagsQualifier = getIntent().getStringExtra( getString(R.string.key_pref_filter_on_tags) );
            mAndOrExpr = getIntent().getBooleanExtra( getString(R.string.key_pref_filter_expr_and_or), true );
        }
        else
        {
            filterOnTagsQualifier = mPreferences.getString( getString(R.string.key_pref_filter_on_tags), "" );
            mAndOrExpr = mPreferences.getBoolean( getString(R.string.key_pref_filter_expr_and_or), true );
        }
        mEditMode = getIntent().getBooleanExtra( "flag_edit", false );
        // Populate the mTagIdList with the existing selected tag(s)
        mTagIdList  = new ArrayList<Long>();
        // StringTokenizer treats "|" and "¬" each as a delimiter, so "|¬3|¬7|¬" yields the tokens
        // "3" and "7"; an empty string yields none and leaves the list empty.
        StringTokenizer st = new StringTokenizer( filterOnTagsQualifier, "|\u00ac" );
        while( st.hasMoreElements() )
        {
            Long xTagId  = Long.parseLong( (String)st.nextElement() );
            mTagIdList.add( xTagId );
        }
        // initialize dao object variable
        mDao = new TagDAOImpl(this);
        loadCounters();
        prepareView();
        groupList = new ArrayList<ListGroupItem>();
        buildListGroup( 0 );
        tagCheckDecorator( 0 );
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Saves the selection and then lets normal back handling finish the activity.
     */
    private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Intent mIntent = getIntent();
            if (mFromWidget) {
                // Widget launches hand the selection back only through the returned intent;
                // preferences are left alone.
                mIntent.putExtra(getString(R.string.key_pref_filter_on_tags),
                        getTokens(mTagIdList));
                mIntent.putExtra(getString(R.string.key_pref_filter_expr_and_or),
                        mAndOrExpr);
            } else if (!mEditMode) {
                // An empty selection removes the preference key instead of storing an empty
                // string, so a later read falls back to the default "".
                if (mTagIdList.isEmpty()) {
                    mPreferences.edit().remove(getString(R.string.key_pref_filter_on_tags)).commit();
                } else {
                    mPreferences.edit()
                            .putString(getString(R.string.key_pref_filter_on_tags), getTokens(mTagIdList)).commit();
                }
                mPreferences.edit()
                        .putBoolean(getString(R.string.key_pref_filter_expr_and_or), mAndOrExpr).commit();
            }
            setResult(RESULT_OK, IntentUtility.getTrustedIntent(getIntent(), TagList.this));
            // Disabling this callback before dispatching again sends the second back press to
            // default handling; otherwise it would call this method again.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };
    
    /**
     * Leaving tag management first writes the visibility cached in each row's edit icon tag to the
     * database, then rebuilds the normal list.
     */
    @Override
    protected void onEditPress() 
    {
        if( editing )
        {   // stored visibility toggles ...
            for(ListGroupItem lgi: groupList)
            {
                Boolean newVisibility = (Boolean)lgi.getEditIconView(findViewById(R.id.groupOfTags)).getTag();
                // Only rows whose edit icon carries a Boolean are written; tag rows get one in
                // buildListGroup from the tag's stored visibility.
                if( newVisibility != null ) 
                {
                    // Every such row is written with its current cached value, whether or not the
                    // user changed it.
                    long id = (Long)lgi.getSelectorView(findViewById(R.id.groupOfTags)).getTag();
                    mDao.toggleVisibility(id, newVisibility);
                }
            }
            disableEditing();
        }
        else
            enableEditing();
    }
    
    @Override
    protected void onDestroy() 
    {
        mDao.destroy();
        mDao = null;
        super.onDestroy();
    }
    
    /**
     * Counter pairs {total, overdue} by key: -1 holds task counters, 0 holds the two tag counters,
     * and any other key is a tag id.
     */
    private Map<Long, Integer[]> mCountMap;
    
    /**
     * Builds mCountMap in three steps: task counters, the two tag counters from the first two
     * cursor rows, and then per-tag counts from one pass over active tasks that have tags.
     */
    private void loadCounters()
    {
        mCountMap = new HashMap<Long, Integer[]>();
        // tasks counter shares the same DAO as Tags ...
        Integer[] counters = mDao.getCounters( getString(R.string.Database_task_counter), null );
        mCountMap.put( -1L, counters );
        // tags total and active counters
        counters = new Integer[2];
        Cursor cursor = mDao.getCountersCursor( getString(R.string.Database_tag_counter), null );
        // Reads column 1 of the first two rows only; the tag counter query must return at least
        // two rows.
        cursor.moveToFirst();
        counters[0] = cursor.getInt( 1 );
        cursor.moveToNext();
        counters[1] = cursor.getInt( 1 );
        // we use the id=0 as special index to store tags counters ...
        mCountMap.put( 0L, counters );
        cursor.close();
        
        // "by tag" counters requires processing each displayed Task...
        cursor = DbAdapter.getInstance(this)
                .getDb().rawQuery(getString(R.string.Database_fetch_active_task_with_tag), 
                null );
        int size=cursor.getCount();
        
        if( size > 0 )
        {
            long todayLong = DateHelper.getToday().getTimeInMillis();
            long nowLong = Calendar.getInstance().getTimeInMillis();
            
            StringTokenizer st;
            String tagsQualifier;
            for(int i=0; i<size; i++)
            {
                cursor.moveToNext();
                tagsQualifier = cursor.getString( cursor.getColumnIndex(Task.Column.TAG.value()) );
                // A task's tag field uses the same delimited format as the filter string, so one
                // task tagged "|¬3|¬7|¬" adds to the counters of tags 3 and 7.
                st = new StringTokenizer( tagsQualifier, "|\u00ac" );
                while( st.hasMoreElements() )
                {
                    tagsQualifier = (String)st.nextElement();
                    counters = mCountMap.get( Long.parseLong(tagsQualifier) );
                    if( counters == null )
                    {   // first occurrence of this Tag, create it ...
                        counters = new Integer[]{0,0};
                        mCountMap.put( Long.parseLong(tagsQualifier), counters );
                    }
                    // (in)activate specific counters depending on task attributes
                    incrementCounters( counters, cursor.getInt(cursor.getColumnIndex(Task.Column.TYPE.value())),
                            cursor.getLong(cursor.getColumnIndex( Task.Column.DUE_DATE.value() )),
                            cursor.getLong(cursor.getColumnIndex( Task.Column.DUE_DATE_PROJECT.value() )),
                            nowLong, todayLong );
                }
            }
        }
        cursor.close();
    }
    
    /**
     * Always adds 1 to the total; adds 1 to overdue only for projects (by project due date) or
     * featured types (by due date). Any other type changes only the total.
     */
    private void incrementCounters(Integer[] counters, int type, long dueDate, long dueDateProject, long nowLong, long todayLong)
    {
        counters[0]++; // total count
        
        if( type==TaskType.PROJECT.value() )
        {
            // Overdue needs a due date, one not equal to the start of today, and now past it.
            // Example: a due date of yesterday's midnight with now at noon today counts as late,
            // while a due date equal to today's start never does.
            if( dueDateProject>0 && dueDateProject!=todayLong && nowLong>dueDateProject )
                counters[1]++; // late count
        }
        else if( TaskType.isFeatured( type ) )
        {
            if( dueDate>0 && dueDate!=todayLong && nowLong>dueDate )
                counters[1]++; // late count
        }
    }
    
    /**
     * Sets up the toolbar and the two fixed rows; the -1 and 0 stored as their view tags are what
     * onTagPress reads.
     */
    private void prepareView()
    {
        Logger.d(TAG,"prepareView");
        setContentView( R.layout.activity_tag );
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setTitle(R.string.tag);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        // select_all
        mView = findViewById( R.id.sel_all );
        mView.setOnClickListener( onTagPress );
        setCountersOnView(mView, mCountMap.get( -1L ) ); // tasks counters
        mView.setTag( -1L );
        // no_tag
        mView = findViewById( R.id.sel_notag );
        mView.setOnClickListener( onTagPress );
        setCountersOnView(mView, mCountMap.get( 0L ) ); // tags counters
        mView.setTag( 0L );
        // Edit flow does not require selection meaning only in view flow we have "multiple choice feature" available
        if(mEditMode)
        {
            (findViewById(R.id.options)).setVisibility( View.GONE );
            // Edit mode skips the multiple-choice icon because the options panel holding it is
            // hidden.
            return;
        }
        
        ((ImageView)findViewById(R.id.multipleSelection)).setImageResource((isMultipleChoiceEnabled() ? R.drawable.btn_check_on
        			: R.drawable.btn_check_off));
    }
    
    /**
     * Shows a total badge only when the total is above zero, and adds an overdue badge and
     * theme-matched background only when the overdue count is above zero.
     */
    private void setCountersOnView(View view, Integer[] counters)
    {
        // counters is the object which holds the desired information, 
        // view will receive such info and display it nicely formatted
        if( counters==null || counters[0]<=0 ) return;
        
        view = view.findViewById( R.id.tagLayout );
        view.setVisibility(View.VISIBLE);
        
        TextView dashboardTotal = view.findViewById( R.id.tagCounter );
        dashboardTotal.setText(Integer.toString( counters[0] ));
        dashboardTotal.setVisibility(View.VISIBLE);
        
        if( counters[1]>0 )
        {
            if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
                view.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.tag_counter_overdue_dark));
            } else {
                view.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.tag_counter_overdue));
            }
            
            TextView dashboardDue = view.findViewById( R.id.tagOverdueCounter );
            dashboardDue.setText(Integer.toString( counters[1] ));
            dashboardDue.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Called for the AND and OR radio buttons; any other id leaves the flag unchanged and only
     * redraws.
     */
    public void onExpressionPress(View v)
    {
        switch (v.getId()){
            case R.id.sel_expr_and:
                mAndOrExpr = true;
                break;
            case R.id.sel_expr_or:
                mAndOrExpr = false;
                break;
        }
        decorateFilters();
    }
        
    /**
     * 220 is the request code used by onTagEditPress; after SelectorEditor returns OK the edit
     * list is rebuilt so new or renamed tags appear.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if( resultCode==RESULT_OK && requestCode==220 ) // tag created or edited
            enableEditing();
    }
    
    /*
     * change view to the edit mode (switch chevron icon and button text)
     */
    private void enableEditing()
    {
        // disable onTagPress listeners
        findViewById(R.id.sel_all).setOnClickListener( null );
        findViewById(R.id.sel_notag).setOnClickListener( null );
        // reset list presentation
        LinearLayout container = (LinearLayout) findViewById(R.id.groupOfTags);
        container.removeAllViews();
        // Old row count, passed as the total count when the "new tag" row is inflated.
        int offset = groupList.size();
        groupList = new ArrayList<ListGroupItem>();
        // set Button text on top
        ListGroupItem lgi = ListGroupItem.inflateListGroupItem(
                this, "tag", 0L, R.id.groupOfTags, 0, offset+1, true);
        lgi.getSelectorView(findViewById(R.id.groupOfTags) ).setOnClickListener( onTagEditPress );
        lgi.getLabelView(findViewById(R.id.groupOfTags)).setText(R.string.btn_new_tag);
        groupList.add(lgi);
        // rebuild list
        buildListGroup( 1 );
        // Offset 1 keeps the "new tag" row out of check mark handling.
        tagCheckDecorator( 1 );
        
        setEditButton(true);
        
        editing = true;
    }
    /*
     * change view to the normal (view) mode (switch chevron icon and button text)
     */
    private void disableEditing()
    {
        // restore onTagPress listeners
        findViewById(R.id.sel_all).setOnClickListener( onTagPress );
        findViewById(R.id.sel_notag).setOnClickListener( onTagPress );
        // reset list presentation
        LinearLayout container = (LinearLayout) findViewById(R.id.groupOfTags);
        container.removeAllViews();
        // groupList is replaced here, not cleared, matching the views just removed from the
        // container.
        groupList = new ArrayList<ListGroupItem>();
        buildListGroup( 0 );
        tagCheckDecorator( 0 );
        
        setEditButton(false);
        
        editing = false;
    }
    
    /**
     * Offset above zero means edit mode: all tags, hidden ones included, are listed, and row
     * indexes start after the "new tag" row.
     */
    private void buildListGroup(int offset)
    {
        LinearLayout container = (LinearLayout) findViewById(R.id.groupOfTags);
        // retrieve all rows
        mDao.findAll();
        List<Tag> tags;
        if( offset>0 ) // editing
            tags = mDao.findAll();
        else
            tags = mDao.findAllVisible();
        // In edit mode the container is shown even with no tags, because it holds the "new tag"
        // row.
        if( offset > 0 || !tags.isEmpty() )
        {   // make the LinearLayout container visible ...
            container.setVisibility( View.VISIBLE );
        }
        // build list elements and add it to container layout
        if( ! tags.isEmpty() )
        {
            int count = tags.size();
            for(int i=0; i<count; i++)
            {
                Tag tag = tags.get(i);
                ListGroupItem lgi = ListGroupItem.inflateListGroupItem(
                        this, "tag", tag.getId(), R.id.groupOfTags, i+offset, count+offset, false);
                lgi.getLabelView(findViewById(R.id.groupOfTags)).setText( tag.getTitle() );
                
                lgi.getEditIconView(findViewById(R.id.groupOfTags)).setOnClickListener( onEditItemPress );
                // Caches the tag's stored visibility on its edit icon; onEditItemPress flips it
                // and onEditPress writes it to the database.
                lgi.getEditIconView(findViewById(R.id.groupOfTags)).setTag( tag.isVisible() );

                if( offset > 0 )  // editing
                {
                    // enable edit icon and selector listeners
                    lgi.getEditIconView(findViewById(R.id.groupOfTags)).setVisibility(View.VISIBLE);
                    lgi.getSelectorView(findViewById(R.id.groupOfTags)).setOnClickListener( onTagEditPress );
                    if( mTagIdList.contains(Long.toString(tag.getId())))
                    {   // present check icon if it's checked
                        lgi.getCheckedView(findViewById(R.id.groupOfTags)).setVisibility(View.VISIBLE);
                    }
                }
                else
                {   // hide chevron icon and set selector listener
                    lgi.getChevronView(findViewById(R.id.groupOfTags)).setVisibility(View.GONE);
                    lgi.getSelectorView(findViewById(R.id.groupOfTags)).setOnClickListener( onTagPress );
                }

                // Hidden tags only appear in edit mode, where they are drawn grayed and flipped.
                if( offset > 0  &&  ! tag.isVisible() )
                {
                    // show the hidden state for invisible tags
                    tagVisibilityDecorator( lgi.getEditIconView(findViewById(R.id.groupOfTags)), false );
                }
                
                groupList.add(lgi);
                
                // Tags with no active tasks have no map entry, so setCountersOnView gets null and
                // shows no badge.
                setCountersOnView(lgi.getSelectorView(findViewById(R.id.groupOfTags)), mCountMap.get( tag.getId() ) );
            }
        }
    }
    
    /**
     * The view is a row's edit icon; its parent holds the label and flipper. Showing restores the
     * theme label colour and flips back; hiding grays the label and flips forward.
     */
    private void tagVisibilityDecorator(View v, boolean visible)
    {
        ViewFlipper vf = (ViewFlipper) ((ViewGroup)v.getParent()).findViewById( R.id.flipper );
        if( visible )
        {
            if (GuiHelper.getThemeMd(this) == R.style.DGThemeDark_NoActionBar) {
                ((TextView)((ViewGroup)v.getParent()).findViewById( R.id.sel_label ))
                    .setTextColor( Color.WHITE );
            } else {
                ((TextView)((ViewGroup)v.getParent()).findViewById( R.id.sel_label ))
                    .setTextColor( Color.BLACK );
            }
            v.startAnimation( AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_90_0) );
            vf.setInAnimation(ListGroupItem.inFromLeftAnimation());
            vf.setOutAnimation(ListGroupItem.outToRightAnimation());
            vf.showPrevious();
        }
        else
        {
            ((TextView)((ViewGroup)v.getParent()).findViewById( R.id.sel_label ))
            	.setTextColor( Color.GRAY );
            v.startAnimation( AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_0_90) );
            vf.setInAnimation(ListGroupItem.inFromRightAnimation());
            vf.setOutAnimation(ListGroupItem.outToLeftAnimation());
            vf.showNext();
        }
    }
    
    /**
     * Draws check marks from mTagIdList on the fixed rows and on groupList from the offset, then
     * shows or hides the AND/OR options.
     */
    private void tagCheckDecorator(int offset)
    {
        if (mEditMode)
        {   // cleanup remaining selections
            findViewById(R.id.tagOptions).setVisibility(View.GONE);
            for(int i=offset; i<groupList.size(); i++)
                groupList.get(i)
                    .getCheckedView(findViewById(R.id.groupOfTags))
                    .setVisibility( View.GONE );
            // Edit mode hides all check marks and filter options and leaves mTagIdList as it is.
            return;
        }
        boolean anyChecked;
        // check the "no tag" cell
        if( mTagIdList.contains( 0L ) )
        {
            findViewById(R.id.sel_notag).findViewById(R.id.sel_checked).setVisibility( View.VISIBLE );
            anyChecked = true;
        }
        else
        {
            findViewById(R.id.sel_notag).findViewById(R.id.sel_checked).setVisibility( View.INVISIBLE );
            anyChecked = false;
        }
        // check the many tags cells
        for(int i=offset; i<groupList.size(); i++)
            if( mTagIdList.contains(
            	(Long)groupList.get(i).getSelectorView(findViewById(R.id.groupOfTags)).getTag()) )
            {
                groupList.get(i).getCheckedView(findViewById(R.id.groupOfTags)).setVisibility( View.VISIBLE );
                anyChecked = true;
            }
            else
            {
                groupList.get(i).getCheckedView(findViewById(R.id.groupOfTags)).setVisibility( View.INVISIBLE );
            }
        // garbage removal 
        if( !anyChecked )
            mTagIdList.clear();
        // check the "select all" cell
        if( mTagIdList.isEmpty() ) // NO Tags
        {
            findViewById(R.id.sel_all).findViewById(R.id.sel_checked).setVisibility( View.VISIBLE );
        }
        else
        {
            findViewById(R.id.sel_all).findViewById(R.id.sel_checked).setVisibility( View.INVISIBLE );
        }
        // finally, some filter icons
        decorateFilters();
    }
    
    /**
     * The AND/OR choice only matters with two or more selected ids, so the options panel is shown
     * only then.
     */
    private void decorateFilters()
    {
        if (mAndOrExpr) {
            ((RadioButton) findViewById(R.id.sel_expr_and)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.sel_expr_or)).setChecked(true);
        }
        // filter expressions are worth just with more than one tag
        if( mTagIdList.size() > 1)
        {
            findViewById(R.id.tagOptions).setVisibility( View.VISIBLE );
        }
        else
        {
            findViewById(R.id.tagOptions).setVisibility( View.GONE );
        }
    }

    /**
     * The row view sits three levels above the pressed view, and its tag holds the id; the pressed
     * view's tag holds the entity type, which picks the model and DAO.
     */
    private View.OnClickListener onDeletePress = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            ViewGroup rowView = (ViewGroup) v.getParent().getParent().getParent();
            // pick the tag Id from stored tag entity in any cell which has it ...
            long id = (Long) rowView.getTag();
            // the entity type is stored as the view's tag
            String type = (String)v.getTag();
            Model tmpModel = ModelFactory.getModelInstance(type);
            tmpModel.setId(id);
            GtdBaseDAO dao = DaoFactory.getDaoInstance(type, v.getContext());
            dao.delete(tmpModel);
            dao.destroy();
            // The row is hidden, not removed, so groupList indexes stay the same for
            // tagCheckDecorator(1) below.
            rowView.setVisibility( View.GONE );
            
            mTagIdList.remove( Long.valueOf(id) );
            tagCheckDecorator( 1 );
        }
    };
    
    /**
     * Toggles only the cached visibility and the row's look; nothing reaches the database until
     * onEditPress. A missing tag counts as visible, so the first press hides.
     */
    private View.OnClickListener onEditItemPress = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // toggle current tag visibility
            boolean visible = (v.getTag()!=null) ? (Boolean)v.getTag() : true;
            // toggle icon and cached visibility
            visible = !visible;
            v.setTag( visible );
            if( visible==false )
            {
                ViewGroup rowView = (ViewGroup)v.getParent();
                // pick the tag Id from stored tag entity in any ListGroupItem cell which has it
                long id = (Long) rowView.getTag();
                // A hidden tag is also dropped from the selection.
                mTagIdList.remove( Long.valueOf(id) );
            }
            tagVisibilityDecorator( v, visible );
        }
    };
    
    /**
     * Opens SelectorEditor for the row's id, which is 0 for the "new tag" row; the result comes
     * back to onActivityResult under code 220.
     */
    private View.OnClickListener onTagEditPress = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent selectorEditor = new Intent( TagList.this, SelectorEditor.class );
            selectorEditor.putExtra("ENTITY_ID", (Long) v.getTag() );
            selectorEditor.putExtra("ENTITY_TYPE", "tag");
            selectorEditor.putExtra("HEADER_RES_ID", R.string.tag);
            selectorEditor.putExtra("SKIP", true);
            startActivityForResult( selectorEditor, 220 );
        }
    };
    
    /**
     * Ignored in edit mode. "Select all" clears the selection and leaves; other rows toggle their
     * id in multiple choice, or replace the selection and leave at once in single choice.
     */
    private View.OnClickListener onTagPress = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (!mEditMode) {
            	switch(v.getId()) {
            		case R.id.sel_all:
                        // delete pre selected TAG
                        mTagIdList.clear();
                        break;
                    default:
                        if(isMultipleChoiceEnabled()) {
                            // toggle pre selection
                            if( ! mTagIdList.remove((Long)v.getTag()) )
                                mTagIdList.add( (Long)v.getTag() );
                        } else {
                            mTagIdList.clear();
                            mTagIdList.add( (Long)v.getTag() );
                            	// Fire onBackPressed (same we would press the back button)
                            	getOnBackPressedDispatcher().onBackPressed();

                        }
                        break;
                }
            	tagCheckDecorator( 0 );
            	// Fire onBackPressed (same we press the back button)
                if(v.getId() == R.id.sel_all) {
                	getOnBackPressedDispatcher().onBackPressed();
                }
            }
            
        }
    };
    
    @Override
    public View.OnClickListener getOnDeletePress()
    {
        return onDeletePress;
    }

    /**
     * Wraps each id in the two-character delimiter, so [3, 7] gives "|¬3|¬7|¬" and an empty list
     * gives ""; onCreate and loadCounters parse this form back.
     */
    public static String getTokens( List<Long> ids )
    {
        StringBuilder result = new StringBuilder();
        for(Long l: ids)
            result.append("|\u00ac").append( Long.toString(l) );
        if(!ids.isEmpty() )
            result.append( "|\u00ac");
        return result.toString();
    }

    /**
     * Flips the stored multiple-choice preference and updates its icon to the new value.
     */
    public void clickHandler(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.sel_multiple_choice:
                boolean isMultipleSelection = isMultipleChoiceEnabled();
                mPreferences.edit().putBoolean(getString(R.string.key_pref_multiple_selection_tag), !isMultipleSelection).commit();

                ((ImageView)findViewById(R.id.multipleSelection)).setImageResource(
                		(!isMultipleSelection ? R.drawable.btn_check_on : R.drawable.btn_check_off));
                break;
            default:
                break;
        }
    }

    /**
     * The default comes from a string resource; parseBoolean gives true only for "true", ignoring
     * case.
     */
    private boolean isMultipleChoiceEnabled() {
        return mPreferences.getBoolean(getString(R.string.key_pref_multiple_selection_tag),
                Boolean.parseBoolean(getString(R.string.def_pref_multiple_selection)));
    }
}
