/*
 * Holds shared constants: a string key and integer message codes. The codes 1 through 7 form a
 * small run, and MSG_Notification is set far apart so it cannot collide with them.
 */
package com.JalroNex.speedDiabloLOL;

public class Constants 
{
	public static final String SP_KEY_NOTIFICATION = "SP_KEY_NOTIFICATION";
	public static final int MSG_REMAINS_MISSION_REMAIN_COUNT = 0x01;
	public static final int MSG_HERO_MISSION_REMAIN_COUNT = 0x02;
	public static final int MSG_INSTANCE_MISSION_REMAIN_COUNT = 0x03;
	public static final int MSG_CHALLENGE_MISSION_REMAIN_COUNT = 0x04;
	public static final int MSG_FORGE = 0x05;
	public static final int MSG_PK_REMAIN_COUNT = 0x06;
	public static final int MSG_UNACTIVIE_PUSH = 0x07;
	public static final int MSG_Notification = 987643;
}
