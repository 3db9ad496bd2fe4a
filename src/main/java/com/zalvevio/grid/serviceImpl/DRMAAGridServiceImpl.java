/*
 * Adapts one DRMAA session to the grid service interface and maps DRMAA failures onto three grid
 * exception kinds. A lost session (NoActiveSessionException) becomes GridServiceRestartException.
 * A communication error becomes TransientGridException. Anything else becomes a plain
 * GridException. The constructor opens and initialises the session, so every other method assumes
 * that step succeeded. GridService keeps one instance per grid id and calls exit when it drops the
 * instance or when the JVM shuts down. getJobStatus turns the numeric DRMAA status into the
 * JobStatus enum and, for finished jobs, adds exit details.
 */
package com.zalvevio.grid.serviceImpl;

import com.zalvevio.drmaa.SessionFactoryImpl;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobInfo;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.grid.model.GridServiceRestartException;
import com.zalvevio.grid.model.TransientGridException;
import com.zalvevio.grid.service.IGridService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ggf.drmaa.DrmCommunicationException;
import org.ggf.drmaa.JobInfo;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.NoActiveSessionException;
import org.ggf.drmaa.Session;

/**
 * This class implements the GridService API on top of a DRMAA session.
 */

public class DRMAAGridServiceImpl implements IGridService{
    /**
     * Set once in the constructor and used by every method, so all calls on one instance share a
     * single DRMAA session.
     */
    Session session;

    /**
     * Creates a DRMAA session using the grid implementation library given by the grid id.
     */
    public DRMAAGridServiceImpl(GridId id) throws GridException{
        session = SessionFactoryImpl.getFactory().getSession(id.getLibraryPath());

        try {
            // Init failures use the same exception mapping as the other calls. If construction
            // fails, GridService never stores the instance, so its retry loop builds a fresh one
            // on the next attempt.
            session.init("");
        } catch (NoActiveSessionException e) {
            throw new GridServiceRestartException("No active DRMAA session", e);
        } catch (DrmCommunicationException e) {
            throw new TransientGridException("Communication error during init", e);
        } catch (Exception e) {
            throw new GridException(e.getMessage(), e);
        }



    }

    @Override
    public GridJobId runJob(GridJobPreset jobPreset) throws GridException {
        JobTemplate jt;
        try {
            // The template is created before the main try so that the finally block can always
            // release it. If creation itself fails, the method throws before any template exists
            // to delete.
            jt = session.createJobTemplate();
        } catch (NoActiveSessionException e) {
            throw new GridServiceRestartException("No active DRMAA session", e);
        } catch (DrmCommunicationException e) {
            throw new TransientGridException("Communication error during runJob", e);
        } catch (Exception e) {
            throw new GridException(e.getMessage(), e);
        }
        try{
            jt.setRemoteCommand(jobPreset.getGridExecutablePath());
            jt.setJobName(jobPreset.getJobName());
            jt.setNativeSpecification(jobPreset.getNativeSpecification());
            jt.setJobCategory(jobPreset.getJobCategory());
            List<String> args = new ArrayList<String>();
            // The shared work directory is passed to the remote command as its only argument.
            args.add(jobPreset.getGridSharedWorkDir());
            jt.setArgs(args);

            Map<String, String> env = new HashMap<String, String>();
            env.put("DUMMY_ENV", "EMPTY");
            jt.setJobEnvironment(env);

            GridJobId jobId = new GridJobId();
            // The native id is stored together with the preset's grid id. This lets later status
            // and terminate calls through GridService reach this same session.
            String nativeJobId = session.runJob(jt);
            jobId.setGridId(jobPreset.getGridId());
            jobId.setJobId(nativeJobId);

            return jobId;
        } catch (NoActiveSessionException e) {
            throw new GridServiceRestartException("No active DRMAA session", e);
        } catch (DrmCommunicationException e) {
            throw new TransientGridException("Communication error during runJob", e);
        }  catch (Exception e) {
            throw new GridException(e.getMessage(), e);
        }
        finally{
            try {
                session.deleteJobTemplate(jt);
            }catch (Exception e){
                // A failed release neither hides the submitted job's id nor the submission's own error
            }

        }
    }

    @Override
    public GridJobStatus getJobStatus(GridJobId jobId) throws GridException {
        GridJobStatus jobStatus = new GridJobStatus();
        try{
            // The numeric DRMAA program status goes through the private lookup below, so a number
            // with no matching constant becomes UNDETERMINED.
            jobStatus.setJobStatus(getJobStatus(session.getJobProgramStatus(jobId.getJobId())));


            if (jobStatus.getJobStatus().equals(GridJobStatus.JobStatus.DONE) ||
                    jobStatus.getJobStatus().equals(GridJobStatus.JobStatus.FAILED)){
                try {
                    // This call is only reached when the status is DONE or FAILED, so the job has
                    // already finished even though the timeout is unbounded.
                    JobInfo info = session.wait(jobId.getJobId(), Session.TIMEOUT_WAIT_FOREVER);
                    GridJobInfo gridJobInfo = new GridJobInfo();
                    gridJobInfo.setJobId(info.getJobId());
                    gridJobInfo.setExited(info.hasExited());
                    gridJobInfo.setExitStatus(info.getExitStatus());
                    gridJobInfo.setSignaled(info.hasSignaled());
                    gridJobInfo.setTerminatingSignal(info.getTerminatingSignal());
                    gridJobInfo.setAborted(info.wasAborted());

                    jobStatus.setJobInfo(gridJobInfo);
                } catch (NoActiveSessionException e) {
                    // Of the wait failures, only a lost session is rethrown, so the caller can
                    // rebuild the service. Any other failure, including a communication error,
                    // just returns the status without job info.
                    throw new GridServiceRestartException("No active DRMAA session", e);
                } catch (Exception e) {
                    // Job info is optional; the status is returned without it
                }
            }

            return jobStatus;

        } catch (NoActiveSessionException e) {
            throw new GridServiceRestartException("No active DRMAA session", e);
        } catch (DrmCommunicationException e) {
            throw new TransientGridException("Communication error during getJobStatus", e);
        }catch (Exception ex){
            // Unlike the other methods, this message adds the library path and the job id to the
            // cause's message.
            throw new GridException("getJobStatus(" +jobId.getGridId().getLibraryPath() + ", " + jobId+ "): " + ex.getMessage(), ex);
        }

    }

    @Override
    public void terminateJob(GridJobId jobId) throws GridException {
        try {
            session.control(jobId.getJobId(), Session.TERMINATE);
        }catch (NoActiveSessionException e) {
            throw new GridServiceRestartException("No active DRMAA session", e);
        }catch (DrmCommunicationException e) {
            throw new TransientGridException("Communication error during terminateJob", e);
        }catch(Exception e){
            throw new GridException(e.getMessage(), e);
        }
    }

    @Override
    public void exit() {
        try{
            // Errors are swallowed so that the shutdown hook and GridService.removeService still
            // finish their cleanup.
            session.exit();
        }catch (Exception e){
            // Exit Quietly
        }
    }

    @Override
    public String getDRMInfo(GridId gridId) throws GridException {
        try{
            return session.getDrmsInfo();
        }catch(NoActiveSessionException e){
            throw new GridServiceRestartException("No active DRMAA session", e);
        }catch(DrmCommunicationException e){
            throw new TransientGridException("Communication error during getDRMInfo", e);
        }catch(Exception e){
            throw new GridException(e.getMessage(), e);
        }
    }

    /**
     * Linear search by statusId. If two constants shared an id, the one declared first would win;
     * a number that matches none, for example one outside all declared ids, yields UNDETERMINED.
     */
    private GridJobStatus.JobStatus getJobStatus(int statusId) {
        GridJobStatus.JobStatus[] vals = GridJobStatus.JobStatus.values();
        for (int i = 0; i < vals.length; i++)
            if (vals[i].statusId == statusId)
                return vals[i];
        return GridJobStatus.JobStatus.UNDETERMINED;
    }

    @Override
    public String getAgentInfo(){
        return "DRMAA Service";
    }

    /**
     * Left empty here, because retry counting lives in GridService's RestartExecutor, which wraps
     * every call to this service.
     */
    @Override
    public void setReconnectCount(int count){

    }

    /**
     * Left empty for the same reason: the sleep between retries is applied only in GridService.
     */
    @Override
    public void setReconnectSleep(int period){

    }
}
