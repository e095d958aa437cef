/*
 * Last readings, deltas and last-seen time for one backend's wait.
 */
package valvadex.dbx.counter.task.postgres;

import valvadex.util.DateUtil;

class Wait {
	long prev_wait_count = 0;
	long delta_wait_count = 0;
	
	float prev_wait_time = 0;
	float delta_wait_time = 0;
	
	long last_time_used = DateUtil.currentTime();

}
