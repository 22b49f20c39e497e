/*
 * Works out where a step sits in an ordered list and whether it should be enabled. A step counts
 * as done when completed_at is non-null, and only the boundary between done and open steps is
 * enabled.
 */
package com.drabelia.android.ui.jobcreator;

import com.drabelia.android.model.NewStep;

import java.util.List;

public class NewStepState {
  public static boolean isFirstStep(NewStep step, List<NewStep> steps) {
    int stepIndex = steps.lastIndexOf(step);
    return stepIndex == 0;
  }

  public static boolean isLastStep(NewStep step, List<NewStep> steps) {
    int stepIndex = steps.lastIndexOf(step);
    return stepIndex == steps.size() - 1;
  }

  public static boolean isFirstUncheckedStep(NewStep step, List<NewStep> steps) {
    int stepIndex = steps.indexOf(step);

    // Index 0 qualifies if it is not done. A later step qualifies if the step before it is done
    // and it is not.
    if (stepIndex == 0 && step.completed_at == null) {
      return true;
    } else if (stepIndex > 0) {
      NewStep prevStep = steps.get(stepIndex - 1);
      return prevStep.completed_at != null && step.completed_at == null;
    }

    return false;
  }

  public static boolean isLastCheckedStep(NewStep step, List<NewStep> steps) {
    int stepIndex = steps.indexOf(step);

    // Mirror of the check above: the last step qualifies if it is done, and any other step
    // qualifies if it is done and the next step is not.
    if (stepIndex == steps.size() - 1 && step.completed_at != null) {
      return true;
    } else if (stepIndex < steps.size() - 1) {
      NewStep nextStep = steps.get(stepIndex + 1);
      return nextStep.completed_at == null && step.completed_at != null;
    }

    return false;
  }

  /**
   * With A and B done and C open, B is the last checked step and C the first unchecked one, so
   * only B and C are enabled. With no step done only the first is enabled; with all done only the
   * last is.
   */
  public static boolean shouldBeEnabled(NewStep step, List<NewStep> steps) {
    return isFirstUncheckedStep(step, steps) || isLastCheckedStep(step, steps);
  }
}
