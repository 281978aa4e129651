package com.melrebex.broker.io;

import com.melrebex.broker.lang.ExceptionGW;
import com.melrebex.broker.lang.ThreadAttribute;
import com.melrebex.broker.util.ActionController;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * this object is not thread safe.
 * 
 * 
 * 
 */
//equals과 hashCode를 구현 하면 좋을듯 합니다.
public final class SerialCycleIndicator implements Serializable
{

	public static final String CYCLE_INDICATOR = SerialCycleIndicator.class.getName();

	/**
	 * Registers the attribute key once, when the class loads, before any method uses it.
	 */
	static
	{

		// 초기화 등록
		ThreadAttribute.regist(CYCLE_INDICATOR, "thread.attribute.index.cycle.indicator");
	}

	public static final boolean registIndicator(final Object obj)
	{

		// 해당 객체를 등록
		final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);

		// true only for this thread's first registration, when no list exists yet.
		final boolean flag = list == null;

		if (list == null)
		{

			final ArrayList<Object> principal = new ArrayList<Object>();

			ThreadAttribute.setAttribute(CYCLE_INDICATOR, principal);


			principal.add(obj);
		} else
		{

			// 해당 객체를 등록시킴.
			list.add(obj);
		}

		// 첫 indicator 등록이라면 true.
		return flag;
	}

	/**
	 * Removals must go in reverse registration order. A missing or non-last object discards this
	 * thread's whole list, not one entry.
	 */
	public static final void removeIndicator(final Object obj)
	{

		final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);

		// 데이터 없음.
		if (list == null)
		{

			ExceptionGW.filterMessage("cannot remove indicate ( attribute is null ) :" + Thread.currentThread().getName());
			return;
		}

		// Identity search (==), unlike indexOf in lookupIndicator, which uses equals. Yields -1
		// when absent.
		final int idx = ActionController.doAction(new ActionController.ActionAdapter()
		{

			@Override
			public final Object action()
			{

				int length = list.size();

				Object tmp;

				for (int i = 0; i < length; i++)
				{

					tmp = list.get(i);

					if (obj == tmp)
					{

						return i;
					}
				}

				return -1;
			}
		}, Integer.class).intValue();

		// 객체 missing case
		if (idx < 0)
		{

			// 이전에 지울수 있는 등록된 값이 없을 때 발생함.
			ThreadAttribute.removeAttribute(CYCLE_INDICATOR);

			ExceptionGW.filterMessage("cannot remove indicate ( missing object )  :" + Thread.currentThread().getName());
			return;
		}

		// 제일 마지막 index여야만, 삭제 가능함.
		if (idx != list.size() - 1)
		{

			// 이전 데이터 흐름 공유가 꼬임.
			ThreadAttribute.removeAttribute(CYCLE_INDICATOR);

			ExceptionGW.filterMessage("cannot remove indicate ( index different )  :" + Thread.currentThread().getName());
			return;
		}

		// 제일 마지막 index이므로 삭제를 시킴.
		list.remove(idx);

	}

	public static final void removeStruct(Object obj)
	{

		removeIndicator(obj);
		// Drops the thread's list even if other registrations remain.
		ThreadAttribute.removeAttribute(CYCLE_INDICATOR);
	}

	/**
	 * <p>
	 * 사용자가 등록 객체를 전달할 객체.
	 * 혹시 이 객체가 SerialCycleIndicator relation 객체를 가지고 있는지
	 * 또한 transfer 될 flow를 타는 객체인지를 확인 process
	 * </p>
	 * 
	 * @param obj
	 * @return
	 */
	public static final Object filterUnknownObject(Object obj)
	{

		// 등록되었으면 indicator return
		final SerialCycleIndicator tmp = lookupIndicator(obj);

		// A registered object is replaced by an indicator holding its list index.
		// revertUnknownObject maps it back.
		return (tmp == null) ? obj : tmp;
	}

	public static final Object revertUnknownObject(Object obj)
	{

		if (obj instanceof SerialCycleIndicator)
		{

			return lookupIndicateObject((SerialCycleIndicator) obj);
		}

		return obj;
	}

	public static final SerialCycleIndicator lookupIndicator(final Object obj)
	{

		final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);

		// 데이터 없음.
		if (list == null)
		{
			return null;
		}

		// indexOf uses equals, so an equal but distinct object gets the same index.
		final int idx =  list.indexOf(obj);
		
		if(idx < 0)
		{
			
			// 없음.
			return null;
		}
		
		
		// distance is a position in this thread's list, so it resolves correctly only against the
		// same list contents.
		return new SerialCycleIndicator(idx);

	}

	private static final Object lookupIndicateObject(SerialCycleIndicator indicator)
	{
		final ArrayList<Object> list = ThreadAttribute.getTypedAttribute(CYCLE_INDICATOR, ArrayList.class);

		// 데이터 없음.
		if (list == null)
		{

			ExceptionGW.filterMessage("cannot find indicate object ( attribute is null ) ");
			return null;
		}

		try
		{

			// A negative or out-of-range distance is caught and logged, and null is returned.
			return list.get(indicator.getDistance());
		} catch (Throwable thw)
		{

			ExceptionGW.filterThrowable("cannot find indicate object ( list get error ) ", thw);
			return null;
		}
	}

	private static final long serialVersionUID = 3851293865165110710L;

	final int distance;

	public SerialCycleIndicator(final String distance)
	{

		// A non-numeric string throws NumberFormatException.
		this(Integer.parseInt(distance));
	}

	public SerialCycleIndicator(final int distance)
	{

		this.distance = distance;
	}

	public final int getDistance()
	{

		return distance;
	}

	@Override
	public String toString()
	{
		return "indicate:" + String.valueOf(distance) + " distance";
	}
}
