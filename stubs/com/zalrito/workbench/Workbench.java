package com.zalrito.workbench;

import com.zalrito.mobilityclinic.view.ClinicView;
import com.zalrito.motionstudio.Activator;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;

/**
 * Stand-in for the Eclipse workbench that hosts this plug-in: it starts the plug-in, opens
 * ClinicView, and shows each view that its page opens in a window of its own.
 */
public class Workbench {

	private static final Map<Object, Shell> shells = new HashMap<Object, Shell>();

	public static final IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(Workbench.class.getClassLoader(),
			new Class<?>[] { IWorkbenchPage.class }, (proxy, method, args) -> {
				if (method.getName().equals("showView"))
					return showView((String) args[0]);
				// A view may hide itself from inside its browser's call, so its window goes after that call.
				if (method.getName().equals("hideView"))
					Display.getCurrent().asyncExec(shells.remove(args[0])::dispose);
				return null;
			});

	private static final IViewSite site = (IViewSite) Proxy.newProxyInstance(Workbench.class.getClassLoader(),
			new Class<?>[] { IViewSite.class }, (proxy, method, args) -> method.getName().equals("getPage") ? page : null);

	private static ViewPart showView(String id) throws Exception {
		Shell shell = new Shell(Display.getCurrent());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 720);
		ViewPart view = (ViewPart) Class.forName(id).getDeclaredConstructor().newInstance();
		view.init(site);
		view.createPartControl(shell);
		shell.open();
		shells.put(view, shell);
		return view;
	}

	public static void main(String[] args) throws Exception {
		new Activator().start(null);
		Display display = new Display();
		page.showView(ClinicView.class.getName());
		while (display.getShells().length > 0) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		System.exit(0);
	}
}
