/*
 * Base for a byte port whose receive side hands bytes to a waiting reader. Incoming bytes are
 * pushed into ReadHandler by setByteAvailable or setBytesAvailable, which wake any thread blocked
 * in its waitForBytes. That call returns everything buffered so far as unsigned ints and empties
 * the buffer.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

abstract class PortComms {

	private final ReadHandler reader = new ReadHandler();
	protected final PortCommsListener listener;

	PortComms(PortCommsListener listener){
		this.listener = listener;
	}

	protected ReadHandler getReader() {
		return reader;
	}

	void open() throws PaymentDeviceException {}
	abstract boolean isConnected();
	abstract void close();

	abstract void write(byte[] byteArray) throws PortCommsIOException;
	abstract void write(byte[] byteArray, int offset, int length) throws PortCommsIOException;
	abstract ArrayList<Integer> waitForBytes() throws PortCommsIOException;

	class ReadHandler{
		private int bytesAvailable;
		protected ArrayList<Integer> intBuffer = new ArrayList<Integer>();
		private boolean stopRead;

		/**
		 * Returns null when woken by stopRead with nothing buffered, and throws
		 * PortCommsIOException once the port reports it is not connected. stopRead is reset on
		 * entry, so a stop requested before this call has no effect, while stopWait only makes
		 * waiters recheck their condition.
		 */
		synchronized ArrayList<Integer> waitForBytes() throws PortCommsIOException{
			stopRead = false;
			while(PortComms.this.isConnected() && !stopRead && bytesAvailable==0){
				try{
					this.wait();
				}catch(InterruptedException e){}
			}
			if(PortComms.this.isConnected()){
				if(this.bytesAvailable>0){
					ArrayList<Integer> tmp = (ArrayList<Integer>) intBuffer.clone();
					intBuffer.clear();
					bytesAvailable = 0;
					return tmp;
				}
				return null;
			}
			throw new PortCommsIOException();
		}

		synchronized void setByteAvailable(int byteRead){
			bytesAvailable++;
			this.intBuffer.add(Integer.valueOf(byteRead));
			this.notifyAll();
		}

		synchronized void setBytesAvailable(byte[] data, int dataLength){
			bytesAvailable+=dataLength;
			int j;
			for(int i=0; i<dataLength; i++){
				// Masks each byte to unsigned, so byte -1 is stored as 255.
				j = data[i]&0xFF;
				this.intBuffer.add(j);
			}
			this.notifyAll();
		}

		synchronized void stopWait(){
			this.notifyAll();
		}

		synchronized void stopRead(){
			stopRead = true;
			this.notifyAll();
		}
	}


	void stopRead(){
		reader.stopRead();
	}

}
