package com.hg.coreframework;

/**
 * Called by Platform each time the main activity resumes.
 */
public interface IResumeCallback
{
    /**
     * Runs on every resume, not only the first one.
     */
    void handle();
}
