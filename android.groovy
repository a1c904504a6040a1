// Run by gmavenplus at generate-sources, after Maven resolved the pom's own dependencies.
// 1. Class paths. Each <type>aar</type> dependency is declared with a *:* exclusion (androidx POMs name
//    many AARs without <type>aar</type>, so Maven's own resolution would look for missing .jar files).
//    Here its transitive graph is collected, the highest version of each groupId:artifactId is kept
//    (as Gradle does), Gradle-module-metadata dependencyConstraints are applied (androidx aligns its
//    groups that way), Kotlin-multiplatform roots give way to their -android/-jvm artifact, each
//    artifact is fetched as aar or jar after its POM's <packaging>, AARs are unpacked under target/aar
//    (res patched for aapt1), and classes.jar (+ libs/*.jar) or the jar join the compile/test class paths.
// 2. Resources. Debian's aapt builds target/resources.apk from src/main/res + all AAR res, and the R
//    classes of every library package (--extra-packages) into target/generated-sources/r; the app's own
//    R is hand-written, so the generated one is deleted and its ids are pinned with a public.xml made
//    from it. Writes com/android/tools/test_config.properties, which Robolectric reads.
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null // keep all versions; we pick the highest ourselves
def repos = project.remoteProjectRepositories
def out = new File(project.build.directory)
def resolve = { g, a, ext, v -> system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file }

def cmp = { a, b -> new ComparableVersion(a) <=> new ComparableVersion(b) }
def plain = project.artifacts.findAll { it.type != 'aar' }
def have = plain.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it] }
def chosen = [:] // g:a -> [g, a, v, scope]: the highest version seen anywhere, as Gradle does
def addGraph = { g, a, v, scope ->
    def seen = [] as Set, walk
    walk = { n ->
        def x = n.artifact, key = "${x.groupId}:${x.artifactId}".toString(), old = chosen[key]
        if (!seen.add(x.toString())) return
        if (!old || cmp(x.version, old.v) > 0) chosen[key] = [g: x.groupId, a: x.artifactId, v: x.version, scope: old?.scope ?: scope]
        if (scope == 'compile') chosen[key].scope = 'compile'
        n.children.each(walk)
    }
    walk(system.collectDependencies(rs, new CollectRequest(new Dependency(new DefaultArtifact(g, a, 'pom', v), scope), repos)).root)
}
project.artifacts.findAll { it.type == 'aar' }.each { addGraph(it.groupId, it.artifactId, it.version, it.scope) }
// Gradle module metadata: androidx keeps library groups aligned with dependencyConstraints; apply them
def constraints = [:].withDefault { gav ->
    def (g, a, v) = gav.split(':')
    try {
        def m = new groovy.json.JsonSlurper().parse(resolve(g, a, 'module', v))
        m.variants*.dependencyConstraints.flatten().findAll { it?.version?.requires }
    } catch (Exception ignored) { [] }
}
for (boolean again = true; again;) {
    again = false
    (chosen.values().collect { "$it.g:$it.a:$it.v" } + have.values().collect { "$it.groupId:$it.artifactId:$it.version" }).each { gav ->
        constraints[gav.toString()].each { c ->
            ['', '-android', '-jvm'].collect { chosen["$c.group:$c.module$it".toString()] }.findAll().each { t ->
                if (cmp(c.version.requires, t.v) > 0) { addGraph(t.g, t.a, c.version.requires, t.scope); again = true }
            }
        }
    }
}
// a Kotlin-multiplatform root (or its pre-KMP ancestor) is superseded by its -android/-jvm artifact
chosen.keySet().removeAll(chosen.keySet().findAll { k -> ['-android', '-jvm'].any { chosen[k + it] || have[k + it] } })

def added = [] as LinkedHashSet, aars = [] // aars: unpacked AAR dirs, in dependency order
chosen.values().each { c ->
    def mine = have["${c.g}:${c.a}".toString()]
    if (mine) { // the pom (or Maven's own graph) already has it: Maven's version wins
        if (cmp(c.v, mine.version) > 0) log.warn("android: ${c.g}:${c.a} ${mine.version} is used, ${c.v} is wanted")
        return
    }
    def pom = resolve(c.g, c.a, 'pom', c.v)
    def packaging = new XmlSlurper().parse(pom).packaging.text()
    if (packaging == 'pom') return
    def isAar = packaging == 'aar'
    def file = resolve(c.g, c.a, isAar ? 'aar' : 'jar', c.v)
    def jars = [file]
    if (isAar) {
        def dir = new File(out, "aar/${c.g}-${c.a}-${c.v}")
        if (!dir.exists()) new java.util.zip.ZipFile(file).withCloseable { z -> z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) return f.mkdirs()
            f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) }
            // Debian's aapt (aapt1) and framework-res.apk (API 29) don't know some newer resource syntax: patch it
            if (e.name ==~ /res\/.*\.xml/) {
                def t = f.text, u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>') // aapt2-only form
                        .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '').replaceAll(/\s*android:lStar="[^"]*"/, '') // API 31
                if (u != t) f.text = u
            }
        } }
        aars << dir
        jars = ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []))
                .findAll { it.exists() }
    }
    jars.eachWithIndex { f, i ->
        def h = new DefaultArtifactHandler('jar'); h.addedToClasspath = true
        def art = new MavenArtifact(c.g, i ? "${c.a}-${f.name - '.jar'}" : c.a, c.v, c.scope, 'jar', null, h)
        art.file = f
        added << art
    }
}
project.resolvedArtifacts = new LinkedHashSet(plain + added)
log.info("android: ${added.size()} class path entries from ${aars.size()} AARs")

// ---- resources: aapt over app res + library res -> resources.apk + library R classes ----
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
if (!new File(frameworkRes).exists() || !['sh', '-c', 'command -v aapt'].execute().waitFor().equals(0))
    throw new IllegalStateException('aapt or framework-res.apk missing: run ./setup-android-tools.sh (apt-get install aapt android-framework-res)')
def gen = new File(out, 'generated-sources/r')
def apk = new File(out, 'resources.apk')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appPkg = new XmlSlurper().parse(manifest).@package.text()
def resDirs = [new File(project.basedir, 'src/main/res')] + aars.collect { new File(it, 'res') }.findAll { it.directory }
def pkgs = aars.collect { new XmlSlurper().parse(new File(it, 'AndroidManifest.xml')).@package.text() }
        .findAll { it && it != appPkg }.unique()
// pin the ids of the hand-written app R (src/main/java/<pkg>/R.java) with a generated values/public.xml
def appR = new File(project.basedir, "src/main/java/${appPkg.replace('.', '/')}/R.java")
if (appR.exists()) {
    // aapt fails on a pinned name that res/ does not define, so only the defined ones are pinned
    def defined = [] as Set
    new File(project.basedir, 'src/main/res').eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def t = f.parentFile.name.split('-')[0]
        if (t == 'values') (f.text =~ /<(\w+) name="([^"]+)"/).each { defined << "${it[1]}/${it[2]}".toString() }
        else defined << "$t/${f.name.split('\\.')[0]}".toString()
    }
    def type = null, pubs = []
    appR.eachLine { l ->
        def c = l =~ /class\s+(\w+)/, f = l =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/
        if (c) type = c[0][1]
        def name = f ? (type == 'style' ? f[0][1].replace('_', '.') : f[0][1]) : null
        if (f && "$type/$name".toString() in defined) pubs << "  <public type=\"$type\" name=\"$name\" id=\"${f[0][2]}\"/>"
    }
    def pub = new File(out, 'generated-res/values/public.xml'), xml = "<resources>\n${pubs.join('\n')}\n</resources>\n"
    if (!pub.exists() || pub.text != xml) { pub.parentFile.mkdirs(); pub.text = xml }
    resDirs.add(1, pub.parentFile.parentFile)
}
def stamp = new File(out, 'aapt.inputs'), inputs = (resDirs + [manifest]).collect { it.path }.join('\n') + pkgs.join(':')
def newest = (resDirs.collectMany { d -> def l = []; d.eachFileRecurse { l << it.lastModified() }; l } + [manifest.lastModified()]).max()
if (!apk.exists() || !stamp.exists() || stamp.text != inputs || apk.lastModified() < newest) {
    gen.deleteDir(); gen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', frameworkRes, '-F', apk.path, '-J', gen.path,
               '--extra-packages', pkgs.join(':')] + resDirs.collectMany { ['-S', it.path] }
    def p = cmd.execute(); def err = new StringBuilder(); p.consumeProcessOutput(err, err)
    if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
    new File(gen, appPkg.replace('.', '/') + '/R.java').delete() // the app's R is hand-written
    stamp.text = inputs
}
project.addCompileSourceRoot(gen.path)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.path
props['android_resource_apk'] = apk.path
props['android_custom_package'] = appPkg
cfg.withWriter { props.store(it, null) }
