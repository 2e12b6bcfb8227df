/*
 * Holds one activation option's state: a name, its extra activation data, the post-activation
 * request that ActivationResultTask sends, and a completion flag that starts false. The data and
 * request objects are created with the instance and have no setters, so callers always get the
 * same objects.
 */
package unnamed;

public class ActivationState extends ActivationSection {

  private String name;
  private ExtraActivationData settings = new ExtraActivationData();
  private PostActivation response = new PostActivation();
  private boolean completed = false;

  public ActivationState(String label) {
    super(label);
  }

  public final String getName() {
    return name;
  }

  public final void setName(String value) {
    name = value;
  }

  public final ExtraActivationData getSettings() {
    return settings;
  }

  public final PostActivation getResponse() {
    return response;
  }

  public final boolean isCompleted() {
    return completed;
  }

  public final void markCompleted(boolean value) {
    completed = value;
  }
}
