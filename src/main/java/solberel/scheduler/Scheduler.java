/*
 * Gives SchedulerServiceMBean's operations one scheduler type name, adding no members.
 */
package solberel.scheduler;

public interface Scheduler extends SchedulerServiceMBean {
}
