// Stand-in for the device's OpenGL ES 1.1 (GL10, GL11 and GL11Ext), which cannot be made off a
// device: it draws nothing and answers zero, hands out texture names from glGenTextures, and
// logs each call, so that the start and the tests can play the GL thread's part.
package norbenor.slenderman.ultimate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLStandIn implements InvocationHandler {

	// Each call as its name and arguments, e.g. "glBindTexture [3553, 5]".
	public final List<String> calls = new ArrayList<>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, this);
	int names = 0;

	public Object invoke(Object proxy, Method method, Object[] args) {
		calls.add(method.getName() + " " + Arrays.deepToString(args));
		if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
			for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = ++names;
		}
		Class<?> type = method.getReturnType();
		if (type == int.class) return 0;
		if (type == boolean.class) return false;
		if (type == float.class) return 0f;
		if (type == String.class) return "";
		return null;
	}
}
