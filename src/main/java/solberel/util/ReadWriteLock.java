package solberel.util;

public class ReadWriteLock {

   public ReadWriteLock(){}

   /** Acquire a lock for reading. Will be
     * postponed until there are no writers.
     */
   public void getReadLock() {
      boolean interrupted = false;
      synchronized (m_guard) {
         // Readers also wait while a writer is queued, so a steady stream of readers cannot starve
         // writers.
         while (m_lockCount == -1 || m_waitingWriters != 0)
            try { m_guard.wait(); } catch (InterruptedException ie) { interrupted = true; }
         m_lockCount++;
      }
      // The lock is still taken; the caller sees the interrupt afterwards.
      if (interrupted) Thread.currentThread().interrupt();
   }

   /** Acquire a lock for writing. Will wait
     * until all readers/writers are finished.
     */
   public void getWriteLock() {
      boolean interrupted = false;
      synchronized (m_guard) {
         // Counted before waiting so new readers stop entering.
         m_waitingWriters++;
         while (m_lockCount != 0)
            try { m_guard.wait(); } catch (InterruptedException ie) { interrupted = true; }
         m_waitingWriters--;
         // Minus one marks an exclusive writer.
         m_lockCount = -1;
      }
      if (interrupted) Thread.currentThread().interrupt();
   }

   public void releaseLock() {
      synchronized (m_guard) {
         m_lockCount--;
         // Covers release by a writer (count minus one becomes minus two) and excess releases.
         if (m_lockCount < 0)
            m_lockCount = 0;
         m_guard.notifyAll();
      }
   }

   private int m_lockCount = 0;
   private int m_waitingWriters = 0;
   private int m_waitingReaders = 0;
   private Object m_guard = new Object();
   
}
