package com.zalvevio.grid.service;

import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.grid.model.GridServiceRestartException;
import com.zalvevio.grid.model.TransientGridException;
import com.zalvevio.grid.serviceImpl.DRMAAGridServiceImpl;

import java.util.HashMap;
import java.util.Map;

import javax.jws.WebService;

/**
 * A web services based grid access component. A server runs as a grid proxy - The GridAgent.
 *
 * To allow users access to the grid, the GridAgent needs to be run as a server on a machine
 * which is directly connected to the grid. The GridAgent runs as a web service.
 * Only a limited set of commands are supported.
 *
 *     Start (Submit) a job to the grid
 *     Retrieve the job status of a running job
 *     Terminate a job
 *
 * The connection to the grid is maintained by DRMAA based grid services, one per grid id.
 */
@WebService
public class GridService implements IGridService {
    private Map<GridId, IGridService> serviceMap = new HashMap<GridId, IGridService>();
    private Map<GridId, Thread> shutdownHooks = new HashMap<GridId, Thread>();
    private int reconnectCount = 5;
    private int reconnectSleep = 10;

    private interface GridCallable<T>{
        T call() throws GridException;
    }

    private class RestartExecutor<T> {

        T execute(GridJobPreset jobPreset, GridCallable<T> c) throws GridException{
            return execute(jobPreset.getGridId(), c);
        }

        T execute(GridJobId jobId, GridCallable<T> c) throws GridException{
            return execute(jobId.getGridId(), c);
        }

        T execute(GridId gridId, GridCallable<T> c) throws GridException{
            return execute(gridId, c, 0);
        }

        T execute(GridId gridId, GridCallable<T> c, int callCount) throws GridException{
            // This method tries to execute a callable. On a TransientGridException it
            // sleeps and retries recursively up to reconnectCount times. If it fails because
            // of a GridServiceRestartException, it runs the callable again with
            // a newly created service. If it fails again, it throws an exception.

            try{
                return c.call();
            }catch(TransientGridException e){
                if (callCount >= reconnectCount){
                    System.err.println("Retry");
                    throw new GridException("Unable to communicate with the grid", e);
                }
                try {
                    Thread.sleep(reconnectSleep * 1000);
                } catch (InterruptedException e1) {
                }
                return execute(gridId, c, callCount+1);
            }catch(GridServiceRestartException e){
                removeService(gridId);
                try{
                    return c.call();
                }catch(GridServiceRestartException ex){
                    throw new GridException("Unable to communicate with the grid", ex);
                }
            }
        }
    }

    private synchronized void removeService(GridId gridId){
        if (serviceMap.containsKey(gridId)){
            IGridService service = serviceMap.get(gridId);
            service.exit();
            serviceMap.remove(gridId);
            Runtime.getRuntime().removeShutdownHook(shutdownHooks.remove(gridId));
        }
    }

    private synchronized IGridService getService(GridJobPreset jobPreset) throws GridException{
        return getService(jobPreset.getGridId());
    }

    private synchronized IGridService getService(GridJobId jobId) throws GridException{
        return getService(jobId.getGridId());
    }

    private synchronized IGridService getService(GridId id) throws GridException{
        if (serviceMap.containsKey(id)){
            return serviceMap.get(id);
        }

        switch(id.getType()){
        case DRMAA:
            final IGridService s = new DRMAAGridServiceImpl(id);
            serviceMap.put(id, s);
            shutdownHooks.put(id, new Thread() {
                @Override
                public void run() {
                    s.exit();
                }
            });
            Runtime.getRuntime().addShutdownHook(shutdownHooks.get(id));
            return s;
        default:
            throw new GridException("Unknown GRID service type: " + id.getType().toString());
        }
    }

    @Override
    public GridJobId runJob(final GridJobPreset jobPreset) throws GridException {
        RestartExecutor<GridJobId> e = new RestartExecutor<GridJobId>();
        return e.execute(jobPreset, new GridCallable<GridJobId>() {
            @Override
            public GridJobId call() throws GridException {
                return getService(jobPreset).runJob(jobPreset);
            }
        });
    }

    @Override
    public GridJobStatus getJobStatus(final GridJobId jobId) throws GridException {
        RestartExecutor<GridJobStatus> e = new RestartExecutor<GridJobStatus>();
        return e.execute(jobId, new GridCallable<GridJobStatus>() {
            @Override
            public GridJobStatus call() throws GridException {
                return getService(jobId).getJobStatus(jobId);
            }
        });
    }

    @Override
    public void terminateJob(final GridJobId jobId) throws GridException {
        RestartExecutor<Void> e = new RestartExecutor<Void>();
        e.execute(jobId, new GridCallable<Void>() {
            @Override
            public Void call() throws GridException {
                getService(jobId).terminateJob(jobId);
                return null;
            }
        });
    }

    @Override
    public void exit() {

        System.err.println("Terminating GridAgent as requested");
        System.exit(0);
    }

    @Override
    public String getDRMInfo(final GridId gridId) throws GridException {
        RestartExecutor<String> e = new RestartExecutor<String>();
        return e.execute(gridId, new GridCallable<String>() {
            @Override
            public String call() throws GridException {
                return getService(gridId).getDRMInfo(gridId);
            }
        });
    }

    @Override
    public synchronized String getAgentInfo(){
        String s = "Grid Agent " + this;
        s += "Running services: \n";
        for (IGridService service : serviceMap.values()){
            s += service.getAgentInfo() + "\n";
        }
        return s;
    }

    @Override
    public void setReconnectCount(int count){
        reconnectCount = count;
    }

    @Override
    public void setReconnectSleep(int period){
        reconnectSleep = period;
    }

}
