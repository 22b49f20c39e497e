package com.drabelia.android.util;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.Job;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static visibility cache for one job, shared by all callers. buildCache must run before the query
 * methods, and each call replaces the cache.
 */
public class ConditionalLogicValidator
{

  private static LinkedHashMap<String, ArrayList<CustomFieldCondition>> conditions;
  private static LinkedHashMap<String, Boolean> conditionStatusTree;
  private static CustomField activeCustomField;
  private static ArrayList<String> activeValues;
  private static final String TAG = "ConditionalLogicValidator";

  /**
   * cf and values stand in for that field's stored value, so visibility follows an unsaved edit.
   * They stay in effect until this overload is called again, because buildCache(job) does not
   * reset them.
   */
  public static void buildCache(Job job, CustomField cf, ArrayList<String> values)
  {
    activeCustomField = cf;
    activeValues = values;
    buildCache(job);
  }

  public static void buildCache(Job job)
  {
    // Must run first: the status tree is built from the conditions map.
    refreshConditions(job);
    buildConditionVisibleStatusTree();
  }

  /**
   * Checks if {@code field} is visible or not.
   */
  public static boolean isConditionallyVisible(CustomField field)
  {
    if (conditionStatusTree == null)
    {
      throw new RuntimeException("To use the condtional logic field validator first call buildCache and supply a job record.");
    }

    // Keyed by absoluteSectionId. A section with no resolvable condition stays visible.
    if (conditionStatusTree.get(field.absoluteSectionId()) != null)
    {
        return conditionStatusTree.get(field.absoluteSectionId());
    }

    // default visible
    return true;
  }

  public static boolean isConditionalField(CustomField field)
  {
    if (conditionStatusTree == null)
    {
      throw new RuntimeException("To use the condtional logic field validator first call buildCache and supply a job record.");
    }

    // True when this field's id controls at least one condition.
    return conditions.containsKey(field.id.toString());
  }

  // marks each section visible if any of its conditions matches a value of a visible custom field
  private static void buildConditionVisibleStatusTree()
  {
    // A section starts hidden once it has a condition with a known field. Any single matching
    // value shows it, and nothing hides it again.
    conditionStatusTree = new LinkedHashMap<>();

    // The first pass marks every section hidden; later passes repeat until no section changes.
    boolean firstPass = true;
    boolean changed = true;
    while (changed)
    {
    changed = firstPass;
    for (Map.Entry<String, ArrayList<CustomFieldCondition>> entry : conditions.entrySet())
    {
      String custom_field_id = entry.getKey();
      ArrayList<CustomFieldCondition> cfconditions = entry.getValue();

      if (cfconditions == null)
      {
        continue;
      }

      for (CustomFieldCondition condition : cfconditions)
      {
        CustomField comparison_cf;
        if (activeCustomField != null && condition.custom_field_id.equals(activeCustomField.id.toString()))
        {
          comparison_cf = activeCustomField;
        }
        else
        {
          // Fields other than the active one are read from the database, not from the job.
          comparison_cf = getCfById(condition.custom_field_id);
        }

        // couldn't find the custom field so don't make any changes
        if (comparison_cf == null)
        {
          continue;
        }

        if (conditionStatusTree.get(condition.section_id) == null)
        {
          conditionStatusTree.put(condition.section_id, false);
        }

        if (firstPass)
        {
          continue;
        }

        ArrayList<String> values;
        if (activeValues != null && condition.custom_field_id.equals(activeCustomField.id.toString()))
        {
          values = activeValues;
        }
        else
        {
          values = new ArrayList<>();
          if (comparison_cf.has_multiple_values)
          {
            values.addAll(comparison_cf.multiple_values);
          }
          else
          {
            values.add(comparison_cf.value);
          }
        }

        for (String value : values)
        {
          if (condition.value.equals(value))
          {
            // Every section with a known field is already in the tree, so a controlling field
            // counts as visible only once its own section has been shown.
            if (isConditionallyVisible(comparison_cf) && !conditionStatusTree.get(condition.section_id))
            {
              conditionStatusTree.put(condition.section_id, true);
              changed = true;
            }
          }
        }
      }
    }
    firstPass = false;
    }
  }

  private static CustomField getLocalCfById(String custom_field_id, Job job)
  {
    for (CustomField cf : job.getCustom_fields())
    {
      if (cf.id.toString().equals(custom_field_id))
      {
        return cf;
      }
    }

    return null;
  }

  /**
   * Returns null when there is no match or when the query throws SQLException.
   */
  private static CustomField getCfById(String custom_field_id)
  {
    QueryBuilder<CustomField, Long> qb;
    try
    {
      CustomFieldDao dao = (CustomFieldDao) Daos.get(CustomField.class);
      qb = dao.queryBuilder();
      qb.where()
          .eq("id", custom_field_id);
      qb.limit(1L);

      List<CustomField> results = dao.query(qb.prepare());
      if (results.size() > 0)
      {
        return results.get(0);
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }

    return null;
  }

  private static boolean isConditionallyVisibleInMatchingCondition(Job job, CustomFieldCondition condition)
  {
    // go through each condition
    // if theres a matching section id, evaluate all those until one is true
    // if we encounter one that isn't visible, stop and report not visible
    // if the custom field value is equal to the value, then its true
    boolean show_flag  = false;

    for (CustomFieldCondition cond : job.conditions)
    {
      // condition belongs to a different section so don't count it
      if (!cond.section_id.equals(condition.section_id))
      {
        continue;
      }

      CustomField cf = getCfById(condition.custom_field_id);

      // not visible, so don't even bother checking
      if (!isConditionallyVisible(cf))
      {
        return false;
      }

      ArrayList<String> values = new ArrayList<>();
      if (cf.has_multiple_values)
      {
        values.addAll(cf.multiple_values);
      }
      else
      {
        values.add(cf.value);
      }

      for (String val : values)
      {
        if (cond.value.equals(val))
        {
          ConditionalLog.i(TAG, "666:: cf %s had values %s, so it's true for condition %s", cf.getLabel(),
              values, cond.id);
          show_flag = true;
        }
      }
    }

    return show_flag;
  }

  /**
   * Initialize the {@code conditions} member of this class,
   * using the {@code job}'s conditions.
   */
  private static void refreshConditions(Job job)
  {
    // map each condition to the custom_field_id so we can access it quickly
    conditions = new LinkedHashMap<>();

    // Groups conditions by the field they test. LinkedHashMap keeps job.conditions order for the
    // tree build.
    for (CustomFieldCondition cfc : job.conditions)
    {
      ArrayList<CustomFieldCondition> arrayToPutIn = conditions.get(cfc.custom_field_id);

      if (arrayToPutIn == null)
      {
        arrayToPutIn = new ArrayList<>();
      }

      arrayToPutIn.add(cfc);
      conditions.put(cfc.custom_field_id, arrayToPutIn);
    }
  }
}
