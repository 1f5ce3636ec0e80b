/*
 * Declares a store that accumulates wave bytes, returns all of them, closes and clears.
 */
package me.openlight.shhy.audio.wav;

public interface WaveDataStore {

	public void addWaveData(byte[] data, int offset, int length);
	public void addWaveData(byte[] dataTemp);
	public void closeWaveData();
	public byte[] getAllWaveData();
	public void clearWaveData();
}
