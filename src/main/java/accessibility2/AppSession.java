package accessibility2;

import androidx.annotation.NonNull;

import app.context.AppContext;

/**
 * Immutable set of session timestamps together with the application context
 * they belong to.
 */
public class AppSession {

  private final AppContext app;
  private final long startTime;
  private final long endTime;
  private final long duration;

  /**
   * Copies the builder's values once, so later setter calls on the same builder do not change
   * sessions already built.
   */
  private AppSession(Builder builder) {
    this.startTime = builder.getStartTime();
    this.endTime = builder.getEndTime();
    this.duration = builder.getDuration();
    this.app = builder.getApp();
  }

  /** Returns the context the session belongs to. */
  public AppContext getApp() {
    return app;
  }

  /**
   * Returns the session duration.
   *
   * @return duration set on the builder
   */
  public long getDuration() {
    return duration;
  }

  /**
   * Returns the session end time.
   *
   * @return end time set on the builder
   */
  public long getEndTime() {
    return endTime;
  }

  /**
   * Returns the session start time.
   *
   * @return start time set on the builder
   */
  public long getStartTime() {
    return startTime;
  }

  public static class Builder {

    @NonNull
    private final AppContext app;

    /**
     * Unset timestamps stay 0. Nothing checks that start, end and duration agree, so the caller
     * keeps them consistent.
     */
    private long startTime;
    private long endTime;
    private long duration;

    public Builder(@NonNull AppContext app) {
      this.app = app;
    }

    /**
     * Builds the {@link AppSession} represented by this builder.
     *
     * @return new immutable session object
     */
    public AppSession build() {
      // Each call returns a new session, so the builder can be reused to build more.
      return new AppSession(this);
    }

    private AppContext getApp() {
      return app;
    }

    private long getDuration() {
      return duration;
    }

    private long getEndTime() {
      return endTime;
    }

    private long getStartTime() {
      return startTime;
    }

    /**
     * Sets the session duration.
     *
     * @param duration session duration
     * @return this builder
     */
    public Builder setDuration(long duration) {
      this.duration = duration;
      return this;
    }

    /**
     * Sets the session end time.
     *
     * @param endTime session end time
     * @return this builder
     */
    public Builder setEndTime(long endTime) {
      this.endTime = endTime;
      return this;
    }

    /**
     * Sets the session start time.
     *
     * @param startTime session start time
     * @return this builder
     */
    public Builder setStartTime(long startTime) {
      this.startTime = startTime;
      return this;
    }
  }
}
