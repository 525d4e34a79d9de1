package com.evravan.file.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.ComigoNotification;
import com.selnolix.provider.structs.MediaFeedback;
import com.selnolix.provider.structs.OnlineVideoSource;
import com.selnolix.provider.structs.SocialFriend;
import com.selnolix.provider.structs.ViewState;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaModelTest {
	/** Kept out of parcels and copies on purpose (see OnlineVideoSource). */
	private static final List<String> NOT_CARRIED = Arrays.asList("mPostsInfoSet", "mIds");
	private static final Class<?>[] CLASSES = {Resource.class, Actor.class, Rating.class, VideoItem.class,
			Movie.class, VodMovie.class, EpgItem.class, VideoChannel.class, ChannelGroup.class,
			EpgContainer.class, PlaylistContainer.class, OnlineVideoSource.class,
			OnlineVideoSource.UserPostInfo.class, MediaFeedback.class, ComigoFriend.class,
			SocialFriend.class, ComigoNotification.class, ViewState.class};

	@Test
	public void everyClassKeepsAllFieldsThroughParcelAndCopy() throws Exception {
		for (Class<?> c : CLASSES) {
			for (Object o : new Object[] {fill(make(c), 1), make(c)}) {
				Parcel p = Parcel.obtain();
				p.writeParcelable((Parcelable) o, 0);
				p.setDataPosition(0);
				assertSameFields(c.getSimpleName() + " parcel", o, p.readParcelable(c.getClassLoader()));
				assertEquals(c.getSimpleName() + " parcel fully read", 0, p.dataAvail());
				p.recycle();
			}
			Object full = fill(make(c), 1);
			try {
				assertSameFields(c.getSimpleName() + " copy", full, c.getConstructor(c).newInstance(full));
			} catch (NoSuchMethodException none) {
			}
			try {
				assertSameFields(c.getSimpleName() + " copyFrom", full,
						c.getMethod("copyFrom", c).invoke(make(c), full));
			} catch (NoSuchMethodException none) {
			}
		}
	}

	@Test
	public void jsonHelpersParseTheirDocumentedForms() {
		Actor[] actors = Actor.parseActorsFromJsonArrayString(
				"[{\"name\":\"Ann\",\"id\":\"7\",\"thumbnail\":\"t.png\",\"c_name\":\"Eve\"},{\"name\":\"Bob\"}]");
		assertEquals(2, actors.length);
		assertEquals("Ann", actors[0].getName());
		assertEquals("7", actors[0].getId());
		assertEquals("t.png", actors[0].getThumbnail());
		assertEquals("Eve", actors[0].getCharacterName());
		assertNull(actors[1].getId());
		assertEquals("Cast: Ann, Bob", Actor.joinActorArrayToString("Cast:", actors));
		assertNull(Actor.parseActorsFromJsonArrayString("[]"));
		assertNull(Actor.parseActorsFromJsonArrayString("not json"));

		Rating[] ratings = Rating.parseRating("{\"imdb\":{\"rating\":7.5,\"count\":120},\"users\":{}}");
		List<Rating> list = Arrays.asList(ratings);
		assertEquals(2, list.size());
		assertTrue(list.contains(new Rating("imdb", 7.5, 120)));
		assertTrue(list.contains(new Rating("users", 0, 0)));
		assertFalse(ratings[0].equals("imdb"));
		assertNull(Rating.parseRating(""));

		assertEquals("Ann, Bob", VideoItem.parseDisplayName("[\"Ann\",\"Bob\"]"));
		assertEquals("", VideoItem.parseDisplayName("[]"));
		assertNull(VideoItem.parseDisplayName("Ann"));
		assertNull(VideoItem.parseDisplayName(null));
	}

	private static Object make(Class<?> c) throws Exception {
		return c == Rating.class ? new Rating(null, 0, 0) : c.newInstance();
	}

	/** Sets every field to a value of its own, unlike any default. */
	private static Object fill(Object o, int n) throws Exception {
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(o, value(f.getType(), f.getGenericType(), f.getName(), n += 10));
				}
			}
		}
		return o;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object value(Class<?> t, Type g, String name, int n) throws Exception {
		if (t == int.class || t == Integer.class) return n;
		if (t == long.class) return n * 100000000000L;
		if (t == double.class) return n + 0.5;
		if (t == boolean.class) return true;
		if (t == String.class) return name + n;
		if (t == Uri.class) return Uri.parse("http://127.0.0.1/" + name + n);
		if (t.isArray()) {
			Object a = Array.newInstance(t.getComponentType(), 2);
			for (int i = 0; i < 2; i++) Array.set(a, i, value(t.getComponentType(), null, name, n + i));
			return a;
		}
		if (Collection.class.isAssignableFrom(t)) {
			Class<?> e = (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
			Collection c = Set.class.isAssignableFrom(t) ? new HashSet() : new ArrayList();
			for (int i = 0; i < 2; i++) c.add(value(e, null, name, n + i));
			return c;
		}
		return fill(make(t), n);
	}

	private static void assertSameFields(String at, Object a, Object b) throws Exception {
		if (a == null || b == null || a instanceof String || a instanceof Number || a instanceof Boolean
				|| a instanceof Uri) {
			boolean noneAsEmpty = a == null && b instanceof Collection && ((Collection<?>) b).isEmpty();
			if (!noneAsEmpty) assertEquals(at, a, b);
		} else if (a.getClass().isArray()) {
			assertEquals(at, Array.getLength(a), Array.getLength(b));
			for (int i = 0; i < Array.getLength(a); i++) assertSameFields(at + "[" + i + "]", Array.get(a, i), Array.get(b, i));
		} else if (a instanceof Collection) {
			assertSameFields(at, ((Collection<?>) a).toArray(), ((Collection<?>) b).toArray());
		} else {
			assertEquals(at, a.getClass(), b.getClass());
			for (Class<?> c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !NOT_CARRIED.contains(f.getName())) {
						f.setAccessible(true);
						assertSameFields(at + "." + f.getName(), f.get(a), f.get(b));
					}
				}
			}
		}
	}
}
