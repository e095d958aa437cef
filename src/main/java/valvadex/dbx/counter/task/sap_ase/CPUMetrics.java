/*
 * Holds one set of CPU readings (total, system, user and idle) plus a count of processes with
 * affinity, set together through the constructor.
 */
package valvadex.dbx.counter.task.sap_ase;

class CPUMetrics {
    long cpu;
    long syscpu;
    long usercpu;
    long idlecpu;
    int processesAffinitied;

    CPUMetrics(long cpuValue, long syscpuValue, long usercpuValue, long idlecpuValue, int processesAffinitiedValue) {
        cpu = cpuValue;
        syscpu = syscpuValue;
        usercpu = usercpuValue;
        idlecpu = idlecpuValue;
        processesAffinitied = processesAffinitiedValue;
    }
}
