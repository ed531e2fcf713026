/*
 * Picks a BOOTP subsystem once, in the constructor, from the context DetermineBootpContext
 * returns. Contexts 1 and 3 give an InternalBootpSubSystem and 2 gives an IDVBootpSubSystem. For 0
 * or any other value getSubSystem returns null, so callers must check for it.
 */
package shiva.nm.core.bootp2;

public class BootpSubSystemFactory
{
	IDVBootpConnector ATestConnector;
	String OS;
	BootpSubSystem TheSubSystem;
	int Context;

	public BootpSubSystemFactory()
	{
		DetermineBootpContext TheDetermineBootpContext= new DetermineBootpContext();
				
		Context = TheDetermineBootpContext.getContext();
		System.out.println("BootpSubSystemFactory: Got Returned Context = " + Context);

		switch(Context)
		{
		
			case 0:
			{
				// Need to Display Dialog box to the user.
				TheSubSystem = null;
				break;
			}	
			case 1:
			{ 
				TheSubSystem = new InternalBootpSubSystem();
				break;
			}		
			case 2:
			{ 
				TheSubSystem = new IDVBootpSubSystem();
				break;
			}		
			case 3:
			{ 
				TheSubSystem = new InternalBootpSubSystem();
				break;
			}
			default:
			{
				break;
			}	
	
		}
			
	}
	
	public BootpSubSystem getSubSystem()
	{
		return TheSubSystem;
	}
}
