/*
 * Packs up to 63 on/off flags into one primitive status value, and the factory picks the narrowest
 * type that fits. Each subclass precomputes one mask per flag, 1 shifted by the index, and
 * combines status with the mask at that index. An index outside 0 to size-1 throws
 * ArrayIndexOutOfBoundsException, and init clears all flags.
 */
package com.melrebex.broker.util;

public abstract class BitSwitch {
	
	public final static BitSwitch getInstance(int size){
		// Each size limit stops one bit short of the type's width, so the sign bit never holds a
		// flag and status stays non-negative. For example, 7 flags use bits 0 to 6 of a byte, 12
		// go to a short, 20 to an int and 40 to a long, while 64 or more throw.
		if(size<8)
			return new ByteBitSwitch(size);
		else if(size<16)
			return new ShortBitSwitch(size);
		else if(size<32)
			return new IntegerBitSwitch(size);
		else if(size<64)
			return new LongBitSwitch(size);
		else
			throw new RuntimeException("BitSwitch support maximum 63 switchs..");
	}

	public abstract boolean isSwitchOn();
	public abstract void init();
	public abstract void setFlag(int index);
	public abstract void unsetFlag(int index);
	public abstract boolean isSetFlag(int index);
	
	public static class IntegerBitSwitch extends BitSwitch{
		final int[] BIT_SWITCH;
		int status = 0;
		protected IntegerBitSwitch(int size){
			this.BIT_SWITCH = new int[size];
			for(int i=0;i<size;++i)
				this.BIT_SWITCH[i] = (int)1<<(i);
		}
		
		public boolean isSwitchOn(){
			// The sign bit is never a flag, so a status above zero means at least one flag is set.
			if(this.status > 0)
				return true;
			else
				return false;
		}
		public void init(){
			status = 0;
		}
		public boolean isSetFlag(int index){
			// Every mask is positive, so a nonzero AND shows up as greater than zero.
			if((status&this.BIT_SWITCH[index])>0)
				return true;
			else
				return false;
		}
		public void setFlag(int index){
			status = BitsUtil.mark(status, this.BIT_SWITCH[index]);
		}
		public void unsetFlag(int index){
			status = BitsUtil.unmark(status, this.BIT_SWITCH[index]);
		}
	}
	
	public static class LongBitSwitch extends BitSwitch{
		final long[] BIT_SWITCH;
		long status = 0l;
		protected LongBitSwitch(int size){
			this.BIT_SWITCH = new long[size];
			for(int i=0;i<size;++i)
				this.BIT_SWITCH[i] = 1l<<(i);
		}
		
		public boolean isSwitchOn(){
			if(this.status > 0)
				return true;
			else
				return false;
		}
		public void init(){
			status = 0l;
		}
		public boolean isSetFlag(int index){
			if((status&this.BIT_SWITCH[index])>0)
				return true;
			else
				return false;
		}
		public void setFlag(int index){
			status = BitsUtil.mark(status, this.BIT_SWITCH[index]);
		}
		public void unsetFlag(int index){
			status = BitsUtil.unmark(status, this.BIT_SWITCH[index]);
		}
	}

	public static class ShortBitSwitch extends BitSwitch{
		final short[] BIT_SWITCH;
		short status = 0;
		protected ShortBitSwitch(int size){
			this.BIT_SWITCH = new short[size];
			for(int i=0;i<size;++i)
				this.BIT_SWITCH[i] = (short)(1<<(i));
		}
		
		public boolean isSwitchOn(){
			if(this.status > 0)
				return true;
			else
				return false;
		}
		public void init(){
			status = 0;
		}
		public boolean isSetFlag(int index){
			if((status&this.BIT_SWITCH[index])>0)
				return true;
			else
				return false;
		}
		public void setFlag(int index){
			status = BitsUtil.mark(status, this.BIT_SWITCH[index]);
		}
		public void unsetFlag(int index){
			status = BitsUtil.unmark(status, this.BIT_SWITCH[index]);
		}
	}

	public static class ByteBitSwitch extends BitSwitch{
		final byte[] BIT_SWITCH;
		byte status = 0;
		protected ByteBitSwitch(int size){
			this.BIT_SWITCH = new byte[size];
			for(int i=0;i<size;++i)
				this.BIT_SWITCH[i] = (byte)(1<<(i));
		}
		
		public boolean isSwitchOn(){
			if(this.status > 0)
				return true;
			else
				return false;
		}
		public void init(){
			status = 0;
		}
		public boolean isSetFlag(int index){
			if((status&this.BIT_SWITCH[index])>0)
				return true;
			else
				return false;
		}
		public void setFlag(int index){
			status = BitsUtil.mark(status, this.BIT_SWITCH[index]);
		}
		public void unsetFlag(int index){
			status = BitsUtil.unmark(status, this.BIT_SWITCH[index]);
		}
	}
}
