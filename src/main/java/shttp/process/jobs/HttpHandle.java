package shttp.process.jobs;

import shttp.HttpInputStream;

/** What HttpRouter maps a path to: turns the request into the text of the reply. */
public abstract class HttpHandle {
	public abstract String process(HttpInputStream in);
}
