#!/usr/bin/env python3
"""Recomputes the build's list of files that don't compile yet.

Compiles each module's sources with javac, drops every file that has an error,
and repeats until what is left compiles; the files dropped become the
<excludes> between the EXCLUDES markers of the module's pom.xml.
Run from the project's root:  python3 .ci/excludes.py [--check] [PREFIX]
With --check it only prints what would change; with a PREFIX (a path below
src/main/java, e.g. com/zalrizo/util/xml) it lists the files left out there,
and with --errors also javac's first-pass errors in them.
"""
import fcntl, os, re, subprocess, sys, tempfile, time

MODULES = ["001_com", "002_eltrader"]
MARKERS = {"main": ("<!-- EXCLUDES BEGIN -->", "<!-- EXCLUDES END -->"),
           "test": ("<!-- TEST EXCLUDES BEGIN -->", "<!-- TEST EXCLUDES END -->")}
ERR = re.compile(r"^(/\S+?\.java):\d+: error:", re.M)


def pom_args():
    pom = open("pom.xml").read()
    return re.findall(r"<arg>(--add-exports=[^<]+)</arg>", pom)


def classpath():
    out = tempfile.mktemp()
    subprocess.run(["mvn", "-q", "compile", "-Dmaven.main.skip", "dependency:build-classpath",
                    "-pl", "stubs,001_com", "-Dmdep.outputFile=" + out], check=True)
    cp = [p for p in open(out).read().strip().split(":") if not p.startswith(os.getcwd())]
    lombok = [p for p in cp if "/lombok/" in p]
    return ":".join(cp), ":".join(lombok)


def compile_set(files, cp, proc, outdir, show=None):
    argfile = os.path.join(outdir, "files.txt")
    while True:
        with open(argfile, "w") as f:
            f.write("\n".join('"%s"' % x for x in sorted(files)))
        r = subprocess.run(["javac", "-J-Xmx3g", "-nowarn", "-encoding", "UTF-8", "-source", "17",
                            "-target", "17", "-implicit:none", "-Xmaxerrs", "1000000",
                            "-XDshould-stop.ifError=FLOW", "-d", os.path.join(outdir, "classes"),
                            "-cp", cp, "-processorpath", proc] + pom_args() + ["@" + argfile],
                           capture_output=True, text=True)
        bad = set(ERR.findall(r.stdout + r.stderr)) & files
        if show:
            for block in re.split(r"\n(?=/\S+?\.java:\d+: )", r.stdout + r.stderr):
                if block.startswith(show):
                    print(block)
            show = None
        if r.returncode == 0:
            return files
        if not bad:
            sys.exit("javac failed with no file named:\n" + (r.stdout + r.stderr)[-3000:])
        print("  %d files with errors, %d left" % (len(bad), len(files) - len(bad)), flush=True)
        files = files - bad


def sources(root):
    return {os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith(".java")}


def update(m, kind, root, left, check):
    pomfile = os.path.join(m, "pom.xml")
    pom = open(pomfile).read()
    begin, end = MARKERS[kind]
    a, b = pom.index(begin) + len(begin), pom.index(end)
    old = re.findall(r"<(?:test)?[eE]xclude>([^<]+)</", pom[a:b])
    print("%s %s: %d left out (was %d)" % (m, kind, len(left), len(old)))
    if not check:
        tag = "exclude" if kind == "main" else "testExclude"
        body = "".join("\n          <%s>%s</%s>" % (tag, f, tag) for f in left)
        open(pomfile, "w").write(pom[:a] + body + "\n          " + pom[b:])


def slot():
    """Lets at most three runs compile at once on one machine."""
    while True:
        for i in range(3):
            f = open(os.path.join(tempfile.gettempdir(), "excludes-slot-%d" % i), "w")
            try:
                fcntl.flock(f, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return f
            except OSError:
                f.close()
        time.sleep(5)


def main():
    held = None if os.environ.get("EXCLUDES_LEAD") else slot()
    check = "--check" in sys.argv
    cp, proc = classpath()
    tmp = tempfile.mkdtemp()
    stubs = {os.path.join(d, f) for d, _, fs in os.walk(os.path.abspath("stubs/src/main/java"))
             for f in fs if f.endswith(".java")}
    if stubs:
        os.makedirs(os.path.join(tmp, "stubs"))
        if compile_set(stubs, cp, proc, os.path.join(tmp, "stubs")) != stubs:
            sys.exit("stubs/ does not compile")
        cp = os.path.join(tmp, "stubs", "classes") + ":" + cp
    prefix = [a for a in sys.argv[1:] if not a.startswith("--")]
    tests = []
    for m in MODULES:
        root = os.path.abspath(os.path.join(m, "src", "main", "java"))
        every = sources(root)
        print("%s: %d files" % (m, len(every)), flush=True)
        out = os.path.join(tmp, m)
        os.makedirs(out)
        show = os.path.join(root, prefix[0]) if prefix and "--errors" in sys.argv else None
        good = compile_set(every, cp, proc, out, show)
        cp = os.path.join(out, "classes") + ":" + cp
        left = sorted(os.path.relpath(f, root) for f in every - good)
        tracked = set(subprocess.run(["git", "ls-files", root], capture_output=True, text=True)
                      .stdout.split())
        for f in left:
            if prefix and f.startswith(prefix[0]):
                print("  left out: " + f)
            if os.path.join(m, "src", "main", "java", f) not in tracked:
                print("  warning: new file does not compile: " + f)
        update(m, "main", root, left, check)
        tests.append((m, cp))
    for m, mcp in tests:
        root = os.path.abspath(os.path.join(m, "src", "test", "java"))
        every = sources(root)
        out = os.path.join(tmp, m + "-test")
        os.makedirs(out)
        good = compile_set(every, mcp, proc, out) if every else set()
        left = sorted(os.path.relpath(f, root) for f in every - good)
        for f in left:
            print("  test left out: " + f)
        update(m, "test", root, left, check)

main()
