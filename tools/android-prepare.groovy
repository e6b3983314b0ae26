// Runs inside Maven (gmavenplus-plugin, phase generate-sources; dependencies resolved for scope test).
// 1. unpacks every AAR dependency to target/aar/<groupId>/<artifactId>/
// 2. copies classes.jar + libs/*.jar contents into target/classes (test-scope AARs: target/test-classes),
//    which puts them on javac's and surefire's class paths
// 3. runs Debian's aapt (v1) once over app res + all AAR res, generating R.java for the app package and
//    every AAR manifest package, and a binary resource package target/<finalName>.ap_
// 4. adds stubs/ as a source root
// 5. writes com/android/tools/test_config.properties for Robolectric into target/test-classes
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

def fail = { String msg -> throw new org.apache.maven.plugin.MojoExecutionException(msg) }
def prop = { String k, String dflt -> (session.userProperties[k] ?: project.properties[k] ?: dflt) as String }
File base      = project.basedir
File target    = new File(project.build.directory)
File classes   = new File(project.build.outputDirectory)
File testCls   = new File(project.build.testOutputDirectory)
File aarRoot   = new File(target, 'aar')
File rDir      = new File(target, 'generated-sources/r')
File assetsOut = new File(target, 'merged-assets')
File apk       = new File(target, project.build.finalName + '.ap_')
File manifest  = new File(base, prop('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes    = new File(base, prop('android.res', 'src/main/res'))
File appAssets = new File(base, prop('android.assets', 'src/main/assets'))
String aapt    = prop('android.aapt', 'aapt')
File framework = new File(prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk'))

if (!framework.isFile())
    fail("${framework} not found: run 'apt-get install -y aapt android-framework-res' first")


// --- unzip helper (skips directories, signature files and the jar manifest; guards against zip-slip)
def unzip = { File zip, File dest, Closure<Boolean> accept ->
    String destPath = dest.canonicalPath + File.separator
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            if (e.directory || !accept(e.name)) return
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(destPath)) fail("bad zip entry ${e.name} in ${zip}")
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { i -> out.withOutputStream { o -> o << i } }
        }
    }
}
def isClassJarEntry = { String n ->
    !(n.equalsIgnoreCase('META-INF/MANIFEST.MF') || n ==~ /(?i)META-INF\/[^\/]+\.(SF|RSA|DSA|EC)/)
}
def manifestPackage = { File f ->
    def dbf = DocumentBuilderFactory.newInstance()
    dbf.namespaceAware = false
    dbf.newDocumentBuilder().parse(f).documentElement.getAttribute('package')
}

// --- 1+2: AARs, in Maven's resolution order (dependents before their dependencies, so the
//          first -S wins in aapt, like Gradle's library ordering)
def aars = project.artifacts.findAll { it.type == 'aar' }
def libs = []      // [artifact, dir, package, isTest]
aars.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.isFile() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir, { true })
        stamp.text = a.file.path
    }
    boolean isTest = a.scope == 'test'
    File dest = isTest ? testCls : classes
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles({ f -> f.name.endsWith('.jar') } as FileFilter) ?: []).toList()
    jars.findAll { it.isFile() }.each { unzip(it, dest, isClassJarEntry) }
    File m = new File(dir, 'AndroidManifest.xml')
    libs << [artifact: a, dir: dir, pkg: m.isFile() ? manifestPackage(m) : null, test: isTest]
}
log.info("android-prepare: ${libs.size()} AARs unpacked (${libs.count { it.test }} test-scope)")

// --- 3: aapt over app res + library res
def hasFiles = { File d -> d.isDirectory() && d.listFiles().any { it.isDirectory() && it.list().length > 0 } }
def mainLibs = libs.findAll { !it.test }
def resDirs = ([appRes] + mainLibs.collect { new File(it.dir, 'res') }).findAll(hasFiles)
libs.findAll { it.test && hasFiles(new File(it.dir, 'res')) }.each {
    log.warn("android-prepare: resources of test-scope AAR ${it.artifact} are not compiled")
}
String appPkg = manifestPackage(manifest)
def extraPkgs = mainLibs.collect { it.pkg }.findAll { it && it != appPkg }.unique()

// merged assets: libraries first, app last (app wins)
assetsOut.deleteDir(); assetsOut.mkdirs()
(mainLibs.reverse().collect { new File(it.dir, 'assets') } + [appAssets]).findAll { it.isDirectory() }.each { src ->
    src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        File out = new File(assetsOut, src.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs(); out.bytes = f.bytes
    }
}

rDir.deleteDir(); rDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', framework.path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', assetsOut.path, '-J', rDir.path, '-F', apk.path]
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
log.info('android-prepare: ' + cmd.join(' '))
def pb = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true)
def proc = pb.start()
String out = proc.inputStream.text
int rc = proc.waitFor()
if (out.trim()) out.readLines().each { rc == 0 ? log.info('aapt: ' + it) : log.error('aapt: ' + it) }
if (rc != 0) fail("aapt failed with exit code ${rc}")
project.addCompileSourceRoot(rDir.path)
// stand-ins and small replacements for outside code (README): one more main source root
project.addCompileSourceRoot(new File(base, 'stubs').path)
log.info("android-prepare: R.java for ${appPkg} + ${extraPkgs.size()} library packages, resources in ${apk}")

// --- 4: Robolectric build-system integration file
File cfg = new File(testCls, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p['android_merged_manifest'] = manifest.absolutePath
p['android_resource_apk'] = apk.absolutePath
p['android_merged_assets'] = assetsOut.absolutePath
p['android_custom_package'] = appPkg
cfg.withOutputStream { p.store(it, 'generated by tools/android-prepare.groovy') }
