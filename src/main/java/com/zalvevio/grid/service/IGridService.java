package com.zalvevio.grid.service;

import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;

import javax.jws.WebService;

/**
 * An interface describing a service interface for a grid.
 */
@WebService
public interface IGridService {

    /**
     * Submit a job.
     *
     * @param jobPreset the job
     * @return the new job id
     */
    GridJobId runJob(GridJobPreset jobPreset) throws GridException;

    /**
     * Get the status of a job.
     *
     * @param jobId the job id
     * @return the status
     */
    GridJobStatus getJobStatus(GridJobId jobId) throws GridException;

    /**
     * Terminate the execution of a job.
     *
     * @param jobId the id of the job to terminate
     */
    void terminateJob(GridJobId jobId) throws GridException;

    /**
     * Exit a grid service server. This should only be used to terminate the service, if
     * no jobs are running, and no jobs will be submitted.
     */

    void exit();

    /**
     * Get information about the DRMAA service.
     *
     * @return a description
     */
    String getDRMInfo(GridId gridId) throws GridException;

    /**
     * Get information about the Agent.
     *
     * @return a description
     */
    String getAgentInfo();

    /**
     * Set the number of times to try to re-run a method, if the server has problems with
     * re-connecting to the grid
     *
     * @param count the number of retries
     */
    void setReconnectCount(int count) throws GridException;

    /**
     * Set the time to sleep between en attempt to re-connect to the grid if the server
     * has problems with re-connecting.
     *
     * @param period in seconds
     */
    void setReconnectSleep(int period) throws GridException;

}
