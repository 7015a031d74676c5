/* Builds the stand-in for the KSeF PDF generator library: one self-contained ES module for node. */
import { build } from 'esbuild';

await build({
    entryPoints: ['src/ksef-pdf-generator.js'],
    outfile: '../../target/classes/ksef/scripts/lib/ksef-pdf-generator.es.js',
    bundle: true,
    platform: 'node',
    format: 'esm',
    target: 'node20',
    minify: true,
    legalComments: 'none',
    logLevel: 'warning',
    loader: { '.ttf': 'binary' },
    // unicode-properties reads data.trie beside itself under node: take its inlined (browser) variant
    plugins: [{ name: 'trie', setup: b => b.onResolve({ filter: /^#binary-trie$/ },
        a => ({ path: a.resolveDir + '/binaryTrie.browser.js' })) }],
    // the bundled CommonJS packages use require, __dirname and __filename
    banner: { js: "import{createRequire as __cr}from'module';import{fileURLToPath as __fu}from'url';import{dirname as __dn}from'path';"
        + "const require=__cr(import.meta.url),__filename=__fu(import.meta.url),__dirname=__dn(__filename);" }
});
