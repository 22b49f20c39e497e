package com.drabelia.android.util;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomFieldDao;
import com.drabelia.android.db.dao.JobDao;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.CustomFieldCondition;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.model.NewJob;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates the conditional logic of a new job's custom fields to decide which
 * template sections are visible. Call buildCache before using the queries.
 */
public class NewJobConditionalLogicValidator
{
  /**
   * Static state shared by all callers: each buildCache replaces it. Keys are template custom
   * field ids whose answers drive conditions.
   */
  private static HashMap<String, ArrayList<CustomFieldCondition>> conditions;
  private static HashMap<String, Boolean> conditionStatusTree;
  private static NewCustomField activeCustomField;
  private static ArrayList<String> activeValues;

  /**
   * The active field and values stand in for the stored answer, so visibility follows unsaved
   * edits. The one-argument overload keeps any earlier active pair.
   */
  public static void buildCache(NewJob job, NewCustomField activeCustomField, ArrayList<String> activeValues)
  {
    NewJobConditionalLogicValidator.activeCustomField = activeCustomField;
    NewJobConditionalLogicValidator.activeValues = activeValues;
    buildCache(job);
  }

  public static void buildCache(NewJob job)
  {
    refreshConditions(job);

    buildConditionVisibleStatusTree(job);
  }

  public static boolean isConditionallyVisible(NewCustomField customField)
  {
    if(conditionStatusTree ==null)
    {
      throw new RuntimeException("To use the condtional logic field validator first call buildCache and supply a job record.");
    }

    // Sections that no condition controls are visible.
    if(conditionStatusTree.get(customField.absoluteSectionId())!=null)
      return conditionStatusTree.get(customField.absoluteSectionId());
    else
      return true;
  }

  public static boolean isConditionalField(NewCustomField customField)
  {
    if(conditionStatusTree ==null)
      throw new RuntimeException("To use the condtional logic field validator first call buildCache and supply a job record.");

    // Matches the keys built in refreshConditions, which are custom_field_id strings.
    return conditions.containsKey(customField.id.toString());
  }



  private static void buildConditionVisibleStatusTree(NewJob job)
  {
    conditionStatusTree = new HashMap<String, Boolean>();
    // The first pass marks every section hidden; later passes repeat until no section changes.
    boolean firstPass = true;
    boolean changed = true;
    while (changed)
    {
    changed = firstPass;
    for (Map.Entry<String, ArrayList<CustomFieldCondition>> nextConditionSet : conditions.entrySet())
    {
      String conditionCftId = nextConditionSet.getKey();
      ArrayList<CustomFieldCondition> theseConditions = nextConditionSet.getValue();
      if(theseConditions==null) continue;
      for (CustomFieldCondition nextCondition : theseConditions)
      {
        // find the user cf we are presently validating condition for
        CustomField cf = getCfById(nextCondition.custom_field_id);

        NewCustomField theUserField;
        // Fields are paired with answers by label, not by id.
        if(activeCustomField!=null && cf.label.equals(activeCustomField.label))
        {
          theUserField = activeCustomField;
        }
        else
        {
          theUserField = getCfById(job, conditionCftId);
        }
        // A condition whose field has no answer on this job leaves its section untouched.
        if(theUserField==null)
          continue;
        // update the visibility status for this section in status tree
        // must handle case when two siblings are both supposed to show the same section
        // in that case we need true
        if(conditionStatusTree.get(nextCondition.section_id)==null)
          conditionStatusTree.put(nextCondition.section_id, false);
        if(firstPass)
          continue;

        ArrayList<String> valuesToCheck=null;
        if(activeValues!=null && cf.label.equals(activeCustomField.label))
        {
          valuesToCheck = activeValues;
        }
        else
        {
          valuesToCheck = new ArrayList<String>();
          if(theUserField.has_multiple_values)
            valuesToCheck.addAll(theUserField.multiple_values);
          else
            valuesToCheck.add(theUserField.value);
        }

        // Any matching value shows the section, and true is never reset, so conditions on one
        // section combine as OR. Every section with an answered field is already in the tree, so a
        // controlling field counts as visible only once its own section has been shown.
        for(String valueToCheck : valuesToCheck)
          if(nextCondition.value.equals(valueToCheck))
          {
            // now make sure we don't display any conditional section when its own conditional section
            // has been hidden!
            if(isConditionallyVisible(theUserField) && !conditionStatusTree.get(nextCondition.section_id))
            {
              conditionStatusTree.put(nextCondition.section_id, true);
              changed = true;
            }
          }
      }
    }
    firstPass = false;
    }
  }

  /**
   * Returns the job's answer for a template field id, via the field's label, or null when either
   * side is missing.
   */
  private static NewCustomField getCfById(NewJob j, String cfid)
  {
    // get the corresponding CF from the question side
    for(CustomField cf : getTemplate(j).getCustom_fields())
    {
        if(cf.id.toString().equals(cfid))
        {
          // use the question to find the answer
          for(NewCustomField ncf : j.custom_fields_attributes)
          {
            if(ncf.label.equals(cf.label))
              return ncf;
          }
        }
    }
    return null;

  }

  public static CustomField getCfById(String cfid)
  {
    try
    {
      // get the corresponding CF from the question side
      CustomFieldDao cfDao = (CustomFieldDao) Daos.get(CustomField.class);
      QueryBuilder<CustomField, Long> qb = cfDao.queryBuilder();
      qb.where().eq("id", cfid);
      // Ids are unique, so one row is enough; null means no such field.
      qb.limit(1L);
      PreparedQuery<CustomField> pq = qb.prepare();
      List<CustomField> l = cfDao.query(pq);
      if(l.size()>0)
        return l.get(0);
    }
    catch(SQLException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public static Job getTemplate(NewJob newJob)
  {
    try
    {
      // find the prototype job of this job's template
      JobDao jobDao = (JobDao) Daos.get(Job.class);

      QueryBuilder<Job, Long> qb = jobDao.queryBuilder();
      qb.where().eq("template_name", newJob.template_name).and().eq("is_prototype", true);
      PreparedQuery<Job> pq = qb.prepare();
      // Needs a prototype job for the template name; the first found is used.
      return jobDao.query(pq).get(0);
    }
    catch(SQLException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  private static void refreshConditions(NewJob newJob)
  {
    final Job template = getTemplate(newJob);
    conditions = new HashMap<String, ArrayList<CustomFieldCondition>>();
    for(CustomFieldCondition nextCondition : template.conditions)
    {
      // Groups conditions by the field they test, keeping template order within each list.
      ArrayList<CustomFieldCondition> list = conditions.get(nextCondition.custom_field_id);
      if(list==null)
        list = new ArrayList<CustomFieldCondition>();
      list.add(nextCondition);

      conditions.put(nextCondition.custom_field_id, list);
    }
  }
}
