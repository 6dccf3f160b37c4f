package com.jalrelia.util.jobs;

/**
 * 重要工作，需要优先执行，不受JobsManagement的线程池大小影响
 *
 */
public interface IEmergencyJob extends IJob {

}
