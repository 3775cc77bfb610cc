/*
 * Editor activity for a single colored model entity. Its kind comes from the ENTITY_TYPE extra,
 * with "goal" getting its own layout and pickers. It either builds a new entity from ModelFactory
 * or loads one by ENTITY_ID. Titles are edited in the TextArea activity and returned through
 * onActivityResult, and colors through a color-picker dialog; goals additionally get level and
 * contributes-to dialogs. Every edit goes through changed, which marks the entity dirty and
 * redraws with bindView and setLayoutDetails. Saving happens only in the back-press callback,
 * which the save button also triggers. That callback checks a renamed entity for duplicates,
 * writes it with updateInsert and sets RESULT_OK.
 */
package com.dg.gtd.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dg.android.common.IntentUtility;
import com.dg.android.common.Logger;
import com.dg.gtd.android.adapter.EnumAdapter;
import com.dg.gtd.android.adapter.ModelAdapter;
import com.dg.gtd.android.db.dao.DaoFactory;
import com.dg.gtd.android.db.dao.GtdBaseDAO;
import com.dg.gtd.android.lite.R;
import com.dg.gtd.android.view.ListColor;
import com.dg.gtd.common.model.ColoredModel;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.Model;
import com.dg.gtd.common.model.ModelFactory;
import com.dg.gtd.common.model.ModelObjectHolder;
import com.dg.gtd.common.model.enums.GoalLevel;
import com.dg.gtd.md.AbstractFragmentActivity;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectorEditor<T extends ColoredModel> extends AbstractFragmentActivity implements View.OnClickListener {
  /**
   * When true, the editor only runs the title editor and then leaves at once through the
   * back-press path, saving if the title changed.
   */
  public static final String SKIP = "SKIP";
  public static final int REQ_CODE_TITLE = 1;
  public static final String ENTITY_TYPE = "ENTITY_TYPE";
  public static final String ENTITY_ID = "ENTITY_ID";
  public static final String HEADER_RES_ID = "HEADER_RES_ID";
  private static final String TAG = SelectorEditor.class.getSimpleName();
  private GtdBaseDAO<T> mDao;
  private TextView mEntityTitle;
  private ColoredModel mEntity;
  /**
   * Set only by changed and never reset; it decides whether the back-press callback writes
   * anything.
   */
  private boolean mChanged;
  private String mEntityType;
  private Intent mIntent;
  /**
   * The title as first loaded or created. The duplicate check only runs when the current title
   * differs from it.
   */
  private String mTitleBak;
  private View.OnClickListener onPeriodOfTimePress = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The adapter is built from the GoalLevel class and marks the current level. The tapped
      // index is mapped back through GoalLevel.values(), so the list order must follow the enum
      // order.
      EnumAdapter<GoalLevel> adapter = new EnumAdapter<GoalLevel>(SelectorEditor.this,
          GoalLevel.getGoalLevel(((Goal) mEntity).getLevel()), GoalLevel.class, null);
      new AlertDialog.Builder(SelectorEditor.this).setTitle(R.string.period_of_time).setCancelable(true)
          .setNegativeButton(com.dg.cloud.dropbox.R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          }).setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          ((Goal) mEntity).setLevel(GoalLevel.values()[item].value());
          // After a level change the existing parent may no longer sit at a lower level, so it is
          // rechecked and possibly cleared before redrawing.
          validateContributesTo();
          changed();
        }
      }).create().show();
    }
  };
  private View.OnClickListener onContributesToPress = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      final Goal goal = (Goal) mEntity;
      List<T> goals = mDao.findAll();
      final List<Model> candidates = new ArrayList<>();
      // Only lower-level goals can be contributed to
      for (Goal g : (List<Goal>) (List) goals) {
        // For example, a goal at level 3 is offered the goals at levels below 3, never itself.
        if (g.getId() != goal.getId()) {
          if (g.getLevel() < goal.getLevel()) {
            candidates.add(g);
          }
        }
      }
      ModelAdapter adapter = new ModelAdapter<>(SelectorEditor.this,
          Arrays.asList(new Long[]{goal.getParent()}), candidates);
      new AlertDialog.Builder(SelectorEditor.this).setTitle(R.string.contributes_to)
          .setIcon(R.drawable.target).setCancelable(true)
          .setNeutralButton(R.string.none_explicit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // A parent of 0 means none, and bindView then shows an empty contributes-to text.
              goal.setParent(0L);
              changed();
            }
          }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
          }).setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          // The tapped index refers to the same candidates list the adapter shows.
          goal.setParent(((Goal) candidates.get(item)).getId());
          changed();
        }
      }).create().show();

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIntent = getIntent();
    mEntityType = mIntent.getStringExtra(ENTITY_TYPE);
    // Only the goal layout has the period and contributes-to rows; the null checks below tell the
    // layouts apart.
    if (mEntityType.equals("goal")) setContentView(R.layout.edit_selector_goal);
    else setContentView(R.layout.edit_selector);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setTitle(mIntent.getIntExtra(HEADER_RES_ID, 0));
    findViewById(R.id.sel_name).setOnClickListener(this);
    View v = findViewById(R.id.sel_color);
    if (v != null) v.setOnClickListener(this);
    v = findViewById(R.id.sel_period_of_time_middle);
    if (v != null) {
      v.setOnClickListener(onPeriodOfTimePress);
      findViewById(R.id.sel_period_of_time_bottom).setOnClickListener(onPeriodOfTimePress);
      findViewById(R.id.sel_contributes_to).setOnClickListener(onContributesToPress);
    }
    mEntityTitle = findViewById(R.id.name);
    mDao = DaoFactory.getDaoInstance(mEntityType, this);
    long entityId = mIntent.getLongExtra(ENTITY_ID, 0);
    // An id of 0 means a new entity. The title editor opens immediately, and binding waits until
    // onActivityResult.
    if (entityId == 0) {
      mEntity = ModelFactory.getModelInstance(mEntityType);
      mTitleBak = mEntity.getTitle();
      invokeTitleEditor();
    } else {
      mEntity = mDao.findById(entityId);
      mTitleBak = mEntity.getTitle();
      // For an existing entity, SKIP goes straight to the title editor instead of showing the
      // form.
      if (mIntent.getBooleanExtra(SKIP, false)) invokeTitleEditor();
      else {
        setLayoutDetails();
        bindView();
      }
    }
    getOnBackPressedDispatcher().addCallback(this, callback);
  }

  private final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      if (mChanged) {
        ModelObjectHolder<T> entityHolder = new ModelObjectHolder<>();
        entityHolder.setModelObject((T) mEntity);
        boolean isDuplicate = false;
        // An unchanged title skips the duplicate lookup, so an edit that only changes color or
        // level is never reported as a duplicate.
        if (!mTitleBak.equals(mEntity.getTitle())) {
          isDuplicate = mDao.isDuplicate(mEntityType, entityHolder);
        }
        if (isDuplicate) {
          new AlertDialog.Builder(SelectorEditor.this).setTitle(R.string.msg_duplicate_title)
              .setMessage(R.string.msg_duplicate).setIcon(R.drawable.ic_warning)
              .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              }).create().show();
          // Returning here keeps the callback enabled and the activity open, so the user can
          // change the title and try again.
          return;
        }
        mEntity = entityHolder.getModelObject();
        mDao.updateInsert((T) mEntity);
        setResult(Activity.RESULT_OK, IntentUtility.getTrustedIntent(mIntent, SelectorEditor.this));
      }
      // The callback is disabled before finish so it stops intercepting back presses while the
      // activity closes.
      setEnabled(false);
      finish();
    }
  };

  @Override
  protected void onDestroy() {
    Logger.d(TAG, "onDestroy");
    // The DAO is released and dropped here, so nothing may use mDao after onDestroy.
    mDao.destroy();
    mDao = null;
    super.onDestroy();
  }

  private void setLayoutDetails() {
    if (mEntityType.equals("goal")) {
      // Lifelong goals show only the bottom period row and hide contributes-to; every other level
      // shows the middle period row and contributes-to. Non-goal entities only paint their color
      // swatch.
      if (((Goal) mEntity).getLevel() == GoalLevel.Lifelong.value()) {
        findViewById(R.id.divider_for_period_of_time_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.sel_period_of_time_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_for_period_of_time_middle).setVisibility(View.GONE);
        findViewById(R.id.sel_period_of_time_middle).setVisibility(View.GONE);
        findViewById(R.id.divider_for_contributes_to).setVisibility(View.GONE);
        findViewById(R.id.sel_contributes_to).setVisibility(View.GONE);
      } else {
        findViewById(R.id.divider_for_period_of_time_bottom).setVisibility(View.GONE);
        findViewById(R.id.sel_period_of_time_bottom).setVisibility(View.GONE);
        findViewById(R.id.divider_for_period_of_time_middle).setVisibility(View.VISIBLE);
        findViewById(R.id.sel_period_of_time_middle).setVisibility(View.VISIBLE);
        findViewById(R.id.divider_for_contributes_to).setVisibility(View.VISIBLE);
        findViewById(R.id.sel_contributes_to).setVisibility(View.VISIBLE);
      }
    } else ((ListColor) findViewById(R.id.color)).setColor(mEntity.getColor());
  }

  private void bindView() {
    mEntityTitle.setText(mEntity.getTitle());
    if (mEntityType.equals("goal")) {
      Goal goal = (Goal) mEntity;
      // The label is looked up as a string resource named after the GoalLevel constant, so each
      // constant needs a string of the same name. getIdentifier returns 0 when none exists, and
      // getString then throws Resources.NotFoundException.
      int lifelongId = getResources().getIdentifier(GoalLevel.getGoalLevel(goal.getLevel()).name(),
          "string", getPackageName());
      String lifelong = getString(lifelongId);
      ((TextView) findViewById(R.id.period_of_time_middle)).setText(lifelong);
      ((TextView) findViewById(R.id.period_of_time_bottom)).setText(lifelong);
      Model parent = null;
      // Only a positive parent id is looked up. A parent of 0 or a missing record leaves the text
      // empty.
      if (goal.getParent() > 0) parent = mDao.findById(goal.getParent());
      if (parent != null) ((TextView) findViewById(R.id.contributes_to)).setText(parent.getTitle());
      else ((TextView) findViewById(R.id.contributes_to)).setText("");
    }
  }

  private void invokeTitleEditor() {
    Intent intent = new Intent(this, TextArea.class);
    // TextArea receives the current title, the header resource and the entity type, and returns
    // the edited title under VALUE_KEY.
    intent.putExtra("VALUE_KEY", mEntity.getTitle());
    intent.putExtra("TITLE_KEY", mIntent.getIntExtra(HEADER_RES_ID, 0));
    intent.putExtra(ENTITY_TYPE, mEntityType);
    startActivityForResult(intent, REQ_CODE_TITLE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_selector_editor, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.btn_cancel) {
      // Both menu items share the same logic as the view clicks.
      manageOnClick(item.getItemId());
      return true;
    } else if (itemId == R.id.btn_save) {
      manageOnClick(item.getItemId());
      return true;
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    manageOnClick(v.getId());
  }

  private void manageOnClick(int id) {
    if (id == R.id.btn_cancel) {
      // Cancel finishes directly and bypasses the back-press callback, so pending changes are
      // discarded.
      finish();
      return;
    }
    if (id == R.id.btn_save)
      getOnBackPressedDispatcher().onBackPressed();
    else if (id == R.id.sel_name) {
      invokeTitleEditor();
    } else if (id == R.id.sel_color) {
      final ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder().setColor(mEntity.getColor()).create();
      colorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
        @Override
        public void onColorSelected(int dialogId, @ColorInt int color) {
          // Choosing the current color again counts as no change and leaves the picker open.
          if (mEntity.getColor() != color) {
            Logger.d(TAG, "set color " + color);
            mEntity.setColor(color);
            changed();
            colorPickerDialog.dismiss();
          }
        }

        @Override
        public void onDialogDismissed(int dialogId) {
        }
      });
      colorPickerDialog.show(getSupportFragmentManager(), TAG);
    }
  }

  public void clickHandler(View v) {
    switch (v.getId()) {
    }
  }

  // A goal may only contribute to a goal of a lower level
  private void validateContributesTo() {
    Goal goal = (Goal) mEntity;
    if (goal.getParent() != 0) {
      Goal parent = (Goal) mDao.findById(goal.getParent());
      if (parent != null) {
        // For example, a level-2 goal whose parent is also level 2 loses the parent. A parent id
        // that no longer resolves is left as it is.
        if (goal.getLevel() <= parent.getLevel()) goal.setParent(0L);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && requestCode == REQ_CODE_TITLE) {
      String title = data.getStringExtra("VALUE_KEY");
      // An unchanged title does not mark the entity as changed.
      if (!mEntity.getTitle().equals(title)) {
        mEntity.setTitle(title);
        changed();
      }
    }
    // This runs whatever the result code was, so with SKIP even a cancelled title edit closes the
    // editor. Without SKIP, a newly created entity is drawn here for the first time.
    if (mIntent.getBooleanExtra(SKIP, false)) getOnBackPressedDispatcher().onBackPressed();
    else {
      bindView();
      setLayoutDetails();
    }
  }

  private void changed() {
    // Each change immediately redraws both the bound values and the row visibility, because goal
    // level changes which rows are shown.
    mChanged = true;
    bindView();
    setLayoutDetails();
  }

}
