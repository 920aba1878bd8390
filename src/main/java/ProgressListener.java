/**
 * Interface to implement if a class is to receive progress and notifications
 * of a process during execution.
 * <P>
 *
 */
public interface ProgressListener
{

   /**
    * Called when a process has completed a portion of it's mission.
    * @param percentComplete number of portions
    * @param status message describing most progress
    * @return true to request cancellation of process
    */
   public boolean onProgress(int percentComplete, String status);

   /**
    * Asks the process to stop, or clears that request before it starts
    * @param cancel request by caller
    */
   public void setCancelled(boolean cancel);

   /**
    * Sets a status message
    * @param message to share
    */
   public void onStatus(String message);

   /**
    * Called when a process has encountered an exception
    * @param message describing problem
    * @param action to be taken by caller
    */
   public void onError(String message, String action);

}
