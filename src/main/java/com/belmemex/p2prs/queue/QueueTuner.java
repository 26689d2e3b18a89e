package com.belmemex.p2prs.queue;

public class QueueTuner 
	{
		/**
		 * @return <code>true</code> if replicas no longer addressed to any peer should be deleted.
		 */
		public boolean deleteReplicated() 
			{
				return this.deleteReplicated;
			}
		
		public void setDeleteReplicated(final boolean flag)
			{
				deleteReplicated = flag;
			}
		
		/**
		 * Defaults to false, so queue maintenance deletes nothing until this is enabled.
		 */
		private boolean deleteReplicated = false;
	}
