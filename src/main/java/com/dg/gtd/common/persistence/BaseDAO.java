package com.dg.gtd.common.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.gtd.common.model.Model;
import com.dg.gtd.common.model.ModelObjectHolder;

import java.util.List;

/** 
 * Base class for a data access object 
 *
 * @param <T> the model object 
 */ 
public abstract class BaseDAO<T extends Model> { 
      
  /** 
   * Inserts a row into the database 
   * 
   * @param model the model object that is inserted 
   */ 
  public abstract long insert(T model); 
  
  /** 
   * Update a row in the database 
   * 
   * @param model the model object that is updated 
   */ 
  public abstract long update(T model); 
 
  /** 
   * Finds a model object by its id 
   * 
   * @param id the model object id 
   * @return the model object 
   */ 
  public abstract T findById(Long id); 
 
  /** 
   * Finds all model objects 
   *  
   * @return all model objects 
   */ 
  public abstract List<T> findAll(); 
  
  /** Finds all model objects 
   * @return a cursor over all model objects
   */ 
  public abstract Cursor findAllCursor();
    
  /**
   * Finds all visible items
   * @return all visible items
   */
  public abstract List<T> findAllVisible();
  
  /**
   * Converts a model object into values 
   * @param model the model object that is to be converted into values 
   * @param insert true if the model model object is inserted and false it is updated 
   */ 
   protected abstract ContentValues toValues(T model, boolean insert); 
         
  /** 
   * Converts the current cursor item into a model object 
   *  
   * @param cursor the cursor that points to an item 
   * @return a model object that represents the item at the cursors position
   */ 
  protected abstract T toModel(Cursor cursor); 

  /** 
   * Updates a model and insert it if it does not exist 
   * @param model the model object 
   */
  public abstract long updateInsert(T model);
  
  /** 
   * Deletes a model object 
   * @param model the model object 
   */ 
  public abstract long delete(T model); 
  
  /**
   * Toggle the visibility
   * @param id the id of the model object
   * @param visible visible if true
   */
  public abstract void toggleVisibility(long id, boolean visible);
 
  /**
   * Checks whether the given string is a duplicate
   * @param string the string to check
   * @param modelObjectHolder the holder of the model object
   * @return true if the string is a duplicate
   */
  public abstract boolean isDuplicate(String string, ModelObjectHolder<T> modelObjectHolder);

  /**
   * Retrieves the counters
   * @return the counters
   */
  public abstract Integer[] getCounters(String type, String[] args);
  
}
