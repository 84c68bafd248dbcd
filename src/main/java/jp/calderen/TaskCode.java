/*
 * Names the app's task kinds as constants; find maps a stored ordinal back to its constant and
 * gives NONE for any number outside the declared range.
 */
package jp.calderen;

public enum TaskCode {
	TASK_TOP,
	TASK_SETTING_SET,
	TASK_SETTING_GET,
	TASK_SVC_SETTING,
	TASK_HOHABA_SET,
	TASK_HOHABA_GET,
	TASK_SVC_HOHABA,
	TASK_HOSU_JISSEKI_SET,
	TASK_HOSU_JISSEKI_GET,
	TASK_SVC_HOSU_JISSEKI,
	TASK_HISTORY,
	TASK_LOGIN,
	TASK_PREF,
	TASK_HEALTH_CONTENTS,
	TASK_SVC_HEALTH_SETTING_GET,
	NONE;
	public static TaskCode find(int i) {
		TaskCode codes[] = TaskCode.values();
		for (int nLoop = 0; nLoop < codes.length; nLoop++) {
			if (codes[nLoop].ordinal() == i) {
				return codes[nLoop];
			}
		}
		return TaskCode.NONE;
	}
}
